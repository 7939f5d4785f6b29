/*
 * Base class for the helpers that work on one class being recompiled. Every accessor forwards to
 * the shared RecompilerClassVisitor, so a subclass can reach the reader, writer, class file and
 * class names without keeping copies of them.
 */
package valvirel.core.recompiler;

abstract class Consumer {

    protected RecompilerClassVisitor cv;
    /**
     * Created lazily on first use and kept for the life of the consumer, so repeated member
     * lookups do not allocate.
     */
    private MemberInfo reusableMemberInfo;

    protected Consumer(RecompilerClassVisitor cv) { this.cv = cv; }

    /**
     * Drops the visitor reference at the end of the class; any accessor that reads cv afterwards
     * throws NullPointerException.
     */
    @SuppressWarnings("unused")
    public void visitClassEnd() { this.cv = null; }

    /**
     * Every call resets the same cached MemberInfo through set rather than building a new one.
     */
    public final MemberInfo toMemberInfo(final String name, final String descriptor) {
        if (this.reusableMemberInfo == null) {
            this.reusableMemberInfo = new MemberInfo();
        }
        return this.reusableMemberInfo.set(name, descriptor);
    }

    public RecompilerClassVisitor getClassVisitor() { return this.cv; }

    public RecompiledClass getRecompiledClass() { return this.cv.getRecompiledClass(); }

    public final ClassWriterVisitor getClassWriter() { return this.cv.getClassWriter(); }

    /**
     * Goes through getClassVisitor rather than the field, so a subclass overriding getClassVisitor
     * also changes where the reader comes from.
     */
    public final ClassReaderVerifier getClassReader() { return getClassVisitor().getClassReader(); }

    public final ClassFileInfo getClassFileInfo() { return this.cv.getClassFileInfo(); }

    public final int getMajorVersion() { return this.getClassReader().getMajorVersion(); }

    @SuppressWarnings("unused")
    public final int getClassModifiers() { return this.cv.getModifiers(); }

    public final String getClassName() { return this.cv.getClassName(); }

    public final String getSuperclassName() { return this.cv.getSuperclass(); }

    public final String[] getInterfaces() { return this.cv.getInterfaces(); }

}
