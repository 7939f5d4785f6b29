/*
 * Hooks class patching into the JVM through Instrumentation. Every class load goes through
 * transform, which delegates to the current ClassBytesTransformer under a read lock. Swapping in a
 * new ClassBytesTransformer takes the write lock, so loads wait while the swap and the
 * redefinition of affected classes are in progress. After install or swap, already-loaded classes
 * that are selected by a ClassReloadChecker are redefined from their class-file resources. Those
 * redefinitions pass through transform again.
 */
package valvirel.core.patch.cg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class ClassPatchTransformer implements ClassFileTransformer {
    /**
     * The transformer is registered before redefining, so that the redefinition of already-loaded
     * classes passes through it. canRetransform is false because changes are applied with
     * redefineClasses using freshly read bytes.
     */
    static ClassPatchTransformer createAndInstall(ClassBytesTransformer bytesTransfomer,
                                                  Instrumentation instrumentation,
                                                  CombinedPatchSensor patchSensor) {
        final ClassPatchTransformer transformer =
                new ClassPatchTransformer(instrumentation, patchSensor, bytesTransfomer);

        instrumentation.addTransformer(transformer, /* canRetransform= */ false);
        transformer.redefineLoadedClasses(ClassReloadChecker.forNewTransformer(bytesTransfomer),
                instrumentation, patchSensor);

        return transformer;
    }

    /**
     * Guards bytesTransfomer. Many class loads may hold the read lock at once, while a swap holds
     * the write lock exclusively.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Instrumentation instrumentation;
    private final CombinedPatchSensor sensor;

    /**
     * This field is neither final nor volatile; its writes and reads become visible across threads
     * through the lock.
     */
    private ClassBytesTransformer bytesTransfomer;

    private ClassPatchTransformer(Instrumentation instrumentation,
                                  CombinedPatchSensor sensor,
                                  ClassBytesTransformer bytesTransfomer) {
        this.instrumentation = instrumentation;
        this.sensor = sensor;
        this.bytesTransfomer = bytesTransfomer;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        final Lock readLock = lock.readLock();
        readLock.lock();

        try {
            return bytesTransfomer.transfrom(className, classfileBuffer);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Redefinition runs while the write lock is still held. ReentrantReadWriteLock lets the thread
     * holding the write lock also take the read lock, so transform calls made on this thread
     * during redefineClasses do not block.
     */
    void setNewTransformer(ClassBytesTransformer newTransformer) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            final ClassBytesTransformer oldTransformer = bytesTransfomer;
            bytesTransfomer = newTransformer;

            // Both the old and the new patch sets are checked. This redefines classes that lose
            // patches, restoring their unpatched bytes, as well as classes that gain patches.
            redefineLoadedClasses(ClassReloadChecker.forChangedTransformer(newTransformer, oldTransformer),
                    instrumentation, sensor);

        } finally {
            writeLock.unlock();
        }
    }

    private void redefineLoadedClasses(ClassReloadChecker checker,
                                       Instrumentation instrumentation,
                                       CombinedPatchSensor sensor) {
        final List<ClassDefinition> classesToRedefine = new ArrayList<ClassDefinition>();

        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            // getName uses dots, while patch keys use the slash form that the JVM passes to
            // transform; for example, java.lang.String becomes java/lang/String.
            final String className = clazz.getName().replace('.', '/');

            if (checker.shouldRetransform(className)) {

                // Classes that the JVM reports as unmodifiable are reported and skipped rather
                // than failing the whole batch.
                if (!instrumentation.isModifiableClass(clazz)) {
                    sensor.untransformableClass(className);
                    continue;
                }

                final byte[] bytecode = getBytecodeForClass(clazz, className);
                // A null result was already reported by getBytecodeForClass, so the class is
                // simply left out.
                if (bytecode != null) {
                    classesToRedefine.add(new ClassDefinition(clazz, bytecode));
                }
            }
        }

        // All selected classes are redefined in one call. An UnmodifiableClassException is
        // reported, while a ClassNotFoundException is dropped without any report.
        if (!classesToRedefine.isEmpty()) {
            try {
                sensor.redefineRequested(classesToRedefine);
                instrumentation.redefineClasses(classesToRedefine.toArray(new ClassDefinition[0]));
            } catch (UnmodifiableClassException e) {
                sensor.unmodifiableClassFound(e);
            } catch (ClassNotFoundException e) {
                // ignored
            }
        }
    }

    /**
     * Rereads the class file from the class loader's resources, which gives bytes without earlier
     * patches. transform can then apply the current patches from scratch. A null loader means the
     * bootstrap loader, so lookup falls back to the system resources.
     */
    private byte[] getBytecodeForClass(Class<?> clazz, String className) {
        try {
            final ClassLoader classloader = clazz.getClassLoader();

            final String resourceName = className + ".class";
            final InputStream is =
                    (classloader != null) ? classloader.getResourceAsStream(resourceName)
                            : ClassLoader.getSystemResourceAsStream(resourceName);

            if (is == null) {
                sensor.bytecodeNotFound(clazz);
                return null;
            }

            // available() only sizes the buffer initially; the loop below reads until end of
            // stream regardless.
            final ByteArrayOutputStream os = new ByteArrayOutputStream(is.available());
            byte[] buffer = new byte[4096];
            for (int k = is.read(buffer); k >= 0; k = is.read(buffer)) {
                os.write(buffer, 0, k);
            }

            return os.toByteArray();
        } catch (Throwable t) {
            sensor.bytecodeLoadingFailure(clazz, t);
            return null;
        }
    }
}
