package valvirel.core.recompiler;

/**
 * {@link MethodConsumerFactory} for the {@link UncatchableThrowablesConsumer}, which hands the throwables caught as
 * {@code Throwable} or {@code InvocationTargetException} to the uncatchable throwables trampoline.
 */
public final class UncatchableThrowableConsumerFactory extends MethodConsumerFactory {

    private static final String THROWABLE = "java/lang/Throwable";
    private static final String INVOCATION_TARGET_EXCEPTION = "java/lang/reflect/InvocationTargetException";

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        return new UncatchableThrowablesConsumer(classVisitor);
    }

    /**
     * A catch of either type names the class in the constant pool.
     */
    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {
        for (int i = 1, count = classFileInfo.getConstantPoolCount(); i < count; i++) {
            final String utf8 = classFileInfo.getUTF8Constant(i);
            if (THROWABLE.equals(utf8) || INVOCATION_TARGET_EXCEPTION.equals(utf8)) {
                return true;
            }
        }
        return false;
    }
}
