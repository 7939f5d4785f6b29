package valvirel.core.recompiler;

/**
 * The tag the recompiler attaches to an object of a hooked class (in the field it injects, see
 * {@link TagAccessor}): it holds the reference the hooks keep about that object.
 */
public final class Tag {

    public static final String SLASH_NAME = "valvirel/core/recompiler/Tag";

    public Object reference;
}
