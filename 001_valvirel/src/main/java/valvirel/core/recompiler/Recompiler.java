package valvirel.core.recompiler;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This must be implemented in order to provide an alternative source for {@code ClassWriter} instances. {@code Recompiler} controls how
 * the ASM class writer is initialized.
 * 
 * @see RecompilerClassWriter
 * 
 */
public abstract class Recompiler {
    // The instance used to derive class information from the Replicant framework.
    protected final ClassInformationService classInformationService;


    /**
     * Keeps the order of the given collection and drops duplicates.
     */
    protected static LinkedHashSet<Class> makeContainerForClasses(Collection<? extends Class> classes) {
        return new LinkedHashSet<Class>(classes);
    }

    /**
     * Empty insertion-ordered set sized for the expected number of classes.
     */
    public static LinkedHashSet<Class> makeContainerForClasses(final int initialCapacity) {
        return new LinkedHashSet<Class>(initialCapacity);
    }

    /**
     * Initialize this {@code Recompiler} by providing a service that can be used to query class information from the Replicant framework.
     * 
     * @param classInformationService the service used to query class information.
     */
    protected Recompiler(ClassInformationService classInformationService) {
        // Stored as given; subclasses read it through the protected field.
        this.classInformationService = classInformationService;
    }

    public ClassInformationService getClassInformationService() {
        return this.classInformationService;
    }

    /**
     * Reloads the given classes.
     * 
     * @param classes the set of classes that must be reloaded.
     */
    public abstract void reloadAll(final Set<Class> classes);

    /**
     * Subclasses must provide the {@code ClassWriter}.
     * 
     * @param cv the {@code ClassVisitor} for which a {@code ClassWriter} must be returned.
     * @return a valid {@code ClassWriter} (cannot be null).
     * @see RecompilerClassWriter
     */
    protected abstract ClassWriterVisitor makeClassWriter(final RecompilerClassVisitor cv);
}
