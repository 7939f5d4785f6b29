package valvirel.core.utils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Access to a class, identified by its name in '/' or '.' form, through the Reflection API; on Java 9+ its
 * package is opened.
 */
public final class ObjectAccess<V> extends TypeAccess {
    private final Class<V> type;

    @SuppressWarnings("unchecked")
    public ObjectAccess(BuiltInSelfTest bistType, ClassLoader loader, String className) {
        super(bistType, loader, className);
        this.type = (Class<V>) getClass(classLoader, className);
    }

    public ObjectAccess(BuiltInSelfTest bistType, String className) {
        this(bistType, getCallerClass().getClassLoader(), className);
    }

    public ObjectAccess(String className) {
        this(BuiltInSelfTest.REFLECTION, className);
    }

    /**
     * @return the class, or null if it was not found
     */
    public Class<V> getType() {
        return type;
    }

    @Override
    public boolean isSupported() {
        return type != null;
    }
}
