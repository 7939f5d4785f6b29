package valvirel.core.recompiler;

/**
 * Creates the {@link MethodConsumer} that rewrites the methods of a class, for the classes it applies to.
 */
public abstract class MethodConsumerFactory {

    /**
     * @return the consumer for the methods of the class being visited, or {@code null} if it has nothing to do there.
     */
    public abstract MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor);

    /**
     * Fast check on the class file, before it is parsed, of whether this factory's consumer may change the class.
     */
    public abstract boolean shouldProcess(ClassFileInfo classFileInfo);
}
