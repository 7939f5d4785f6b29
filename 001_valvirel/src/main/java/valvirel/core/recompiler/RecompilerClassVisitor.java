package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodTooLargeException;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * Reads a class file, passes each method through the method consumers, and writes through the
 * writer from Recompiler.makeClassWriter. Output is produced only after markModified.
 */
public final class RecompilerClassVisitor extends ClassVisitor implements Opcodes {

    // The ASM API version implemented by this visitor
    static final int                    ASM_VERSION = Opcodes.ASM9;

    // Debug setting for performing verification and logging
    private final boolean               isDebug;
    
    // The recompilerClass represents the root cause of this chain of visitors
    private final RecompiledClass       recompilerClass;

    // Class Reader is used to read and verify the classfile.
    private final ClassReaderVerifier classReader;

    // The visitor of the class' methods
    private final RecompilerMethodVisitor           methodConsumers;

    // Detects that the bytecode has been modified
    private boolean markedAsModified;

    RecompilerClassVisitor(boolean isDebug, Recompiler recompiler, RecompiledClass recompiledClass, String name, byte[] bytes, final int bytesStartIndex,
        final int bytesLength, ClassToDisk classToDisk, MethodConsumerFactory[] factories, ClassHeaderVerifier headerVerifier, boolean verifyMethods, boolean verifyFrames) {
        // Visitor API level ASM9.
        super(RecompilerClassVisitor.ASM_VERSION);
        this.isDebug = isDebug;
        this.recompilerClass = recompiledClass;
        // Any failure here, including one from makeClassWriter, is rethrown through
        // classFileErrorDuringLoading.
        try {
            // Verify bytecode is as expected, to avoid issues later.
            headerVerifier.verifyClassHeader(isDebug, name, bytes, bytesStartIndex, bytesLength, classToDisk);
            this.classReader = new ClassReaderVerifier(isDebug||BuiltInSelfTest.RECOMPILER.isEnabled(), name, bytes, bytesStartIndex, bytesLength, classToDisk);
            // Setting cv forwards every event not overridden here to the writer.
            this.cv = recompiler.makeClassWriter(this);

        }
        catch (final Exception e) {
            if (this.isDebug) {
                ConsoleLogger.getInstance().warning("error loading classfile '" + name + "'");
                e.printStackTrace();
            }

            throw ClassReaderVerifier.classFileErrorDuringLoading(isDebug, name, e, null, bytes, bytesStartIndex, bytesLength);
        }
        // Created last, so it only exists once the reader and writer were set up.
        this.methodConsumers = new RecompilerMethodVisitor(factories, this, verifyMethods, verifyFrames);
    }


    public ClassFileInfo getClassFileInfo() {
        return this.recompilerClass.getClassFileInfo();
    }

    /**
     * A routine used to indicate that the code is modified. Once it is called the bytecode is ready for output.
     */
    void markModified() {
        // After this call, recompile returns the writer's bytes instead of null.
        this.markedAsModified = true;
    }

    /**
     * Returns {@code true} if this class' code has been instrumented.
     * 
     * @return {@code true} if the class code is instrumented, or {@code false} otherwise.
     */
    boolean isCodeModified() {
        return this.markedAsModified;
    }

    public ClassReaderVerifier getClassReader() {
        return this.classReader;
    }

    ClassWriterVisitor getClassWriter() {
        return (ClassWriterVisitor)this.cv;
    }

    public RecompiledClass getRecompiledClass() {
        return this.recompilerClass;
    }

    boolean isAlreadyLoaded() {
        return this.recompilerClass.isAlreadyLoaded();
    }

    public int getModifiers() {
        return this.classReader.getAccess();
    }

    public String getClassName() {
        return this.classReader.getClassName();
    }

    public String getSuperclass() {
        return this.classReader.getSuperName();
    }

    public String[] getInterfaces() {
        return this.classReader.getInterfaces();
    }

    // ---------------------------------------------------------------------------------------------
    // Recompiling of Classfiles
    // ---------------------------------------------------------------------------------------------

    byte[] recompile() {
        // EXPAND_FRAMES delivers stack map frames in expanded form, which ASM requires for
        // adapters that track or insert frames.
        try {
            // Install hooks into the class.
            this.classReader.accept(this, ClassReader.EXPAND_FRAMES);

            // Return the classfile or null if the classfile was not changed.
            return !isCodeModified() ? null : getClassWriter().toByteArray();
        }
        catch (final Throwable e) {
            // An error occurred during the recompilation. Throw an exception about the class and the error. Also, log the message.
            Throwable throwable = e;

            // Tracing is also enabled by the system property org.objectweb.asm.TraceErrors.
            if (this.isDebug || Boolean.getBoolean("org.objectweb.asm.TraceErrors")) {
                ConsoleLogger.getInstance().warning("error recompiling classfile '" + this.getClassName() + "'");
                // Output messages during testing to avoid swallowing the error.
                throwable.printStackTrace();
            }

            // Convert a method or class too large error into an UnsupportedOperationException.
            if (throwable instanceof MethodTooLargeException || throwable instanceof ClassTooLargeException) {
                // The original stack trace and message are kept on the replacement, so the failure
                // location is not lost.
                StackTraceElement[] st = throwable.getStackTrace();
                throwable = new UnsupportedOperationException(throwable.getMessage());
                throwable.setStackTrace(st);
            }

            // Every Throwable, Errors included, leaves as the error from
            // classFileErrorDuringRecompiling.
            throw classReader.classFileErrorDuringRecompiling(isDebug, throwable);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Class visitor logic
    // ---------------------------------------------------------------------------------------------

    private void visitMemberConsumers() {
        this.methodConsumers.visitClass();
    }

    private void visitClassEnd() {
        this.methodConsumers.visitClassEnd();
    }

    /*
     * Visits the class header and lets the method consumers see the class.
     */
    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName,
        final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        // The consumers see the class only after the header was forwarded to the writer.
        visitMemberConsumers();
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
        // An annotation with a null descriptor is left out of the output.
        if (descriptor == null) {
            // Skip annotations without a descriptor
            return null;
        }
        return super.visitAnnotation(descriptor, visible);
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
        final String[] exceptions) {
        // Generate the method visitor chain.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // The same RecompilerMethodVisitor is returned for every method; it is first given the
        // writer's visitor for the method about to be read.
        this.methodConsumers.visitMethod(mv, access, name, descriptor, signature, exceptions);

        return this.methodConsumers;
    }

    @Override
    public void visitEnd() {
        // Process the end of a class and emit any instrumented item and instrumented member now required.
        visitClassEnd();

        // The consumers' end-of-class work runs first, so anything they add is still written into
        // the class.
        super.visitEnd();
    }

}
