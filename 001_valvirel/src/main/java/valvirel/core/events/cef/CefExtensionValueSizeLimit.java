package valvirel.core.events.cef;

import valvirel.core.agent.config.ReloadableValue;

public class CefExtensionValueSizeLimit
{
    private final ReloadableValue<Integer> limit;

    public CefExtensionValueSizeLimit(ReloadableValue<Integer> limit)
    {
        this.limit = limit;
    }

    /**
     * Extracts the configured substring of the value.
     * 
     * This caps the maximum length and keeps only a prefix of the data.
     */
    public String subString(String value)
    {
        // The limit is re-read on every call so that a reloaded value takes effect at once. For
        // example, with a limit of 3, "abcdef" becomes "abc". A null value passes through
        // unchanged.
        int intValue = limit.getValue().intValue();
        return (value != null && value.length() > intValue ? value.substring(0, intValue) : value);
    }
}
