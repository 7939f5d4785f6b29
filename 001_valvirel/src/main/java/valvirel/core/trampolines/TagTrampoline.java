package valvirel.core.trampolines;

/**
 * Gives injected code the tag of an object whose class has no tag field.
 */
public abstract class TagTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = TagTrampoline.class.getName().replace('.', '/');

    private static TagTrampoline impl;

    protected TagTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object getTagImpl(Object object);

    public static Object getTag(Object object) {
        return impl.getTagImpl(object);
    }
}
