package valvirel.core.recompiler;

public final class ArraycopyConsumerFactory extends MethodConsumerFactory
{
    private static final String SYSTEM_CLASS = "java/lang/System";
    private static final String ARRAYCOPY_METHOD = "arraycopy";
    private static final String ARRAYCOPY_DESC = "(Ljava/lang/Object;ILjava/lang/Object;II)V";

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor cv)
    {
        return new ArraycopyConsumer(cv);
    }

    /**
     * Checks if given class references System.arraycopy in its code segments, that
     * has to be further handled to propagate taint properly.
     *
     * @return {@code true} if class has to be modified by this particular injector.
     */
    @Override
    public boolean shouldProcess(ClassFileInfo info)
    {
        // Constant pool indexes start at 1 and stay below getConstantPoolCount().
        for(int i = 1, e = info.getConstantPoolCount(); i < e; ++i)
        {
            final String owner = info.getMethodrefClass(i);
            // The owner is null for entries that are not method references, so they are skipped.
            if(owner == null)
                continue;
            // One matching reference makes the class a candidate. Element types are checked later,
            // at each call site.
            if(SYSTEM_CLASS.equals(owner) && ARRAYCOPY_METHOD.equals(info.getMethodrefName(i)) && ARRAYCOPY_DESC.equals(info.getMethodrefDescriptor(i)))
            {
                return true;
            }
        }
        return false;
    }
}
