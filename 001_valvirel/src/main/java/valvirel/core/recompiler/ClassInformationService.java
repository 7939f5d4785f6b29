package valvirel.core.recompiler;

/**
 * Answers the recompiler's questions about the classes the VM has loaded.
 *
 * @see DefaultClassInformationService
 */
public interface ClassInformationService {

    Class<?>[] getAllLoadedClasses();

    /**
     * @return the class file the given loaded class was defined from, or {@code null} if it cannot be had.
     */
    ClassFileInfo getBytecodeForClass(Class<?> type);

    boolean isVMAnonymousClass(Class<?> type);

    boolean isMagicAccessorClass(Class<?> type);
}
