package valvirel.core.recompiler;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * Stores information about a recompiled class.
 *
 * <p>When a class is recompiled it requires a number of input parameters including the name of the
 * class, the bytecode, the class loader, etc. Rather than pass all the parameters between methods
 * they are bundled into this class so that passing instances of this class indicates any related
 * class being processed.
 *
 */
public final class RecompiledClass {

    // The class loader
    private final ClassLoader            recompiledClassClassLoader;

    // The name and the real name in the bytecode of the class
    private final String                 name;
    /**
     * The name read from the bytecode; getName prefers it over the name passed in.
     */
    private final String                 realName;

    // The visitor that recompiles the class
    private final RecompilerClassVisitor classVisitor;

    // Reference to disk process
    private final ClassToDisk            classToDisk;
    /**
     * Not final: processMethods replaces its bytes with the recompiled class, and
     * getRecompiledClassFile reads from it.
     */
    private ClassFileInfo classFile;

    // The currently loaded definition of the class, if any
    private Class<?> currentDefinition;

    private final ClassVersionVerifier classVersionVerifier;


    /**
     * Initializes this object.
     *
     * @param isDebug {@code true} if debug is enabled, or {@code false} otherwise.
     * @param recompiler the instance that will be used to create a ClassWriter.
     * @param recompiledClassClassLoader the class loader used to support class load requests.
     * @param currentDefinition the currently loaded definition of the class, or {@code null}.
     * @param name the name of the class being recompiled.
     * @param classFile the reference to the current class info
     * @param classVersionVerifier the verifier of the class file version.
     * @param classToDisk the service for optionally storing pre and post instrumented code.
     * @param factories the factories of the method consumers.
     * @param headerVerifier the verifier of the class header.
     * @throws NullPointerException if {@code classFile} is {@code null}.
     * @throws RecompilerError if class reading encountered one or more problems.
     */
    public RecompiledClass(boolean isDebug, Recompiler recompiler, ClassLoader recompiledClassClassLoader, Class currentDefinition,
                           String name, ClassFileInfo classFile, ClassVersionVerifier classVersionVerifier, ClassToDisk classToDisk, MethodConsumerFactory[] factories, ClassHeaderVerifier headerVerifier, boolean verifyMethods, boolean verifyFrames){

        // Load the class information
        this.name = name;
        this.currentDefinition = currentDefinition;

        this.recompiledClassClassLoader = recompiledClassClassLoader;
        this.classToDisk = classToDisk;
        this.classFile = classFile;
        this.classVersionVerifier = classVersionVerifier;
        // The visitor reads and verifies the class header here, so a bad class file fails at
        // construction. It receives this object before realName is set; getName falls back to name
        // meanwhile.
        this.classVisitor = new RecompilerClassVisitor(isDebug||BuiltInSelfTest.RECOMPILER.isEnabled(), recompiler, this, name,
                                                       classFile.getBytes(), classFile.getStartIndex(),
                                                       classFile.getLength(), classToDisk, factories, headerVerifier, verifyMethods, verifyFrames);
        this.realName = this.classVisitor.getClassName();
    }

    public ClassFileInfo getClassFileInfo() {
        return classFile;
    }

    /**
     * A non-null definition means the class is already loaded and these bytes redefine it.
     */
    boolean isAlreadyLoaded() {
        return currentDefinition != null;
    }

    public boolean isCodeModified() {
        return this.classVisitor.isCodeModified();
    }

    public byte[] getRecompiledClassFile() {
        return this.classFile.getBytesTrimmed();
    }

    /**
     * Processes this class.
     *
     * @throws RecompilerError if class reading or recompiling encountered one or more problems.
     */
    public void run() {
        // Before processing the class the bytecode version must be checked.
        this.classVersionVerifier.verifyClassFileVersion(this.realName, this.classFile);

        // The class file version must be verified before any method is processed.
        processMethods();
    }

    /**
     * The disk service is called whether or not the code changed.
     */
    private void processMethods() {
        // Instrument the class; null is returned if nothing changed.
        byte[] classfile = this.classVisitor.recompile();

        // If the code was changed update the class file.
        if (classfile != null) {
            // Store the classfile.
            this.classFile.reset(classfile);
        }

        // Hand the current classfile to the disk service.
        this.classToDisk.saveToDisk(this.realName, isAlreadyLoaded(), this.classFile);
    }

    public ClassLoader getRecompiledClassClassLoader() {
        return this.recompiledClassClassLoader;
    }

    public String getName() {
        return this.realName == null ? this.name : this.realName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
