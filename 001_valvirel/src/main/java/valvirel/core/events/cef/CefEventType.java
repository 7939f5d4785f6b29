package valvirel.core.events.cef;

/**
 * The event type is an element of the CEF format that best reflects the event class.
 * 
 * Two categories of types are provided:
 * 1. non custom types for some well known event types.
 * 2. custom types which are defined in runtime according to the given string value.
 *
 */
public class CefEventType
{
    public static final CefEventType LOAD_RULE = new CefEventType("Load Rule");
    public static final CefEventType LINK_RULE= new CefEventType("Link Rule");
    public static final CefEventType EXECUTE_RULE = new CefEventType("Execute Rule");
    public static final CefEventType UNLINK_RULE = new CefEventType("Unlink Rule");
    public static final CefEventType UNLOAD_RULE = new CefEventType("Unload Rule");
    public static final CefEventType RELOAD_RULES = new CefEventType("Reload Rules");
    public static final CefEventType SYNTAX_ERROR = new CefEventType("Syntax Error");
    public static final CefEventType WARNING = new CefEventType("Warning");

    /**
     * fromString returns these shared instances for matching names. Any other non-null name yields
     * a new custom instance.
     */
    private static final CefEventType[] NON_CUSTOM_TYPES = {LOAD_RULE, LINK_RULE, EXECUTE_RULE, UNLINK_RULE, UNLOAD_RULE, SYNTAX_ERROR,RELOAD_RULES,WARNING};
    private final String name;

    /**
     * A null name returns null instead of throwing. Matching is case-sensitive, so "load rule"
     * becomes a custom type rather than LOAD_RULE.
     */
    public static CefEventType fromString(String s)
    {
        if (s == null)
            return null;

        for (CefEventType type : NON_CUSTOM_TYPES)
        {
            if (s.equals(type.name))
                return type;
        }

        // else we have custom type:
        return new CefEventType(s);
    }

    private CefEventType(String name)
    {
        if (name == null)
            throw new NullPointerException("name of CEF event type cannot be null");
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * Equality and hash go by name only, so two custom instances from separate fromString calls
     * with the same name are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CefEventType))
            return false;
        CefEventType type = (CefEventType) o;
        return name.equals(type.name);
    }
}
