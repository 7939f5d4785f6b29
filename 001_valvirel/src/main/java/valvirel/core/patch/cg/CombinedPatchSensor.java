/*
 * Receives event callbacks from the patching code for each notable outcome. These outcomes include
 * classes skipped, bytecode not found or unreadable, redefinitions requested, class files that
 * failed to parse, constant pool failures, and successful patches. Callbacks are invoked from
 * class-loading threads and from the thread replacing patches, sometimes while the transformer's
 * lock is held. Because of this, slow implementations delay class loading. NOOP provides an
 * implementation that ignores every event.
 */
package valvirel.core.patch.cg;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Collection;

import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;

/**
 * A sensor that reports various events of the framework.
 * <p>
 * Sensor methods differ in signature (what data they expect) and in the frequency of calls. Implementations should
 * take care to avoid collecting "expensive" data if the invocation frequency is very high.
 * <p>
 * Operations are expected to be thread-safe because they may run in the context of other threads.
 */
public interface CombinedPatchSensor {
    /**
     * Every method has an empty body, so this can stand in wherever events are not needed.
     */
    CombinedPatchSensor NOOP = new CombinedPatchSensor() {
        @Override
        public void untransformableClass(String classname) {
        }

        @Override
        public void unmodifiableClassFound(UnmodifiableClassException e) {
        }

        @Override
        public void bytecodeNotFound(Class<?> clazz) {
        }

        @Override
        public void bytecodeLoadingFailure(Class<?> clazz, Throwable t) {
        }

        @Override
        public void redefineRequested(Collection<ClassDefinition> classesToRedefine) {
        }

        @Override
        public void noPatchesFound(String classname) {
        }

        @Override
        public void patchesFound(String classname, Collection<ClassPatch> patches) {
        }

        @Override
        public void invalidClassFile(String classname, byte[] classbuffer, FormatException e) {
        }

        @Override
        public void noApplicablePatchesFound(String classname, ClassFile classFile) {
        }

        @Override
        public void patchFailureDueToConstantPool(String classname, ClassFile classFile, PoolAccessException e) {
        }

        @Override
        public void patchObserved(String classname, ClassFile classFile, Method method, String patchDescription) {
        }

        @Override
        public void patchSuppressed(String classname, ClassFile classFile, Method method, String patchDescription, String patchSignatureMismatchReason) {
        }

        @Override
        public void targetMethodNotFound(String classname, ClassFile classFile, String checksum, MethodPatchInfo patchInfo) {
        }

        @Override
        public void noCompatiblePatch(String classname, ClassFile classFile, int methodIndex, String length, MethodPatchInfo methodPatch) {
        }

        @Override
        public void patchSelected(String classname, ClassFile classFile, Method method, String name) {
        }

        @Override
        public void classPatched(String classname, byte[] originalBuffer, byte[] newClassBuffer) {
        }
    };

    // -- ClassPatchTransformer

    void untransformableClass(String classname);

    /**
     * Called when the batch redefineClasses call rejects a class; the whole batch request has
     * ended at that point.
     */
    void unmodifiableClassFound(UnmodifiableClassException e);

    /**
     * Called when neither the class's loader nor the system resources provide a .class resource
     * for the class, for instance a class without a backing file.
     */
    void bytecodeNotFound(Class<?> clazz);

    /**
     * Receives any Throwable raised while opening or reading the class resource; that class is
     * then left out of redefinition.
     */
    void bytecodeLoadingFailure(Class<?> clazz, Throwable t);

    /**
     * Called just before redefineClasses, and only when the list is non-empty. The same list is
     * then converted to the array that is passed to the JVM.
     */
    void redefineRequested(Collection<ClassDefinition> classesToRedefine);

    /**
     * Called for every class passed through the transformer that has no registered patches. This
     * includes most class loads, so this is the most frequent callback.
     */
    void noPatchesFound(String classname);

    void patchesFound(String classname, Collection<ClassPatch> patches);

    /**
     * Receives the unmodified buffer from the JVM together with the parse or checksum error.
     */
    void invalidClassFile(String classname, byte[] classbuffer, FormatException e);

    void noApplicablePatchesFound(String classname, ClassFile classFile);

    /**
     * Called when serializing the patched class fails on constant pool access; the class then
     * loads unpatched.
     */
    void patchFailureDueToConstantPool(String classname, ClassFile classFile, PoolAccessException e);

    void patchObserved(String classname, ClassFile classFile, Method method, String patchDescription);

    void patchSuppressed(String classname, ClassFile classFile, Method method, String patchDescription,
                         String patchSignatureMismatchReason);

    void targetMethodNotFound(String classname, ClassFile classFile, String checksum, MethodPatchInfo patchInfo);

    void noCompatiblePatch(String classname, ClassFile classFile, int methodIndex, String length,
                           MethodPatchInfo methodPatch);

    void patchSelected(String classname, ClassFile classFile, Method method, String name);

    /**
     * newClassBuffer is the same array that is then returned to the JVM, so changing its contents
     * here would change the loaded class.
     */
    void classPatched(String classname, byte[] originalBuffer, byte[] newClassBuffer);
}
