package valvirel.core.events.cef;

/**
 * Provides redaction of cef extensions entries.
 * 
 * Some extensions may be sensitive. This class enables the deployer to specify which extensions may
 * not be logged.
 *
 */
public abstract class CefRedaction
{
    /**
     * Shared instance that lets every key through. create() returns it when no extensions are
     * given.
     */
    public static final CefRedaction NO_REDACTION = new CefRedaction()
    {
        @Override
        public boolean isAllowed(String extension)
        {
            // all extensions are allowed.
            return true;
        }
    };

    /**
     * The given names form a deny list: isAllowed returns false exactly for those keys.
     */
    public static CefRedaction create(String... extensions)
    {
        if (extensions.length == 0)
        {
            return NO_REDACTION;
        }
        else
        {
            return new CefRedactionEnabled(extensions);
        }
    }

    /**
     * The private constructor limits subclasses to the ones nested in this class.
     */
    private CefRedaction()
    {

    }

    /**
     * returns true if the extension is allowed within the pipeline, false if the key should be filtered.
     */
    public abstract boolean isAllowed(String extension);

    private static class CefRedactionEnabled extends CefRedaction
    {
        private final String[] extensions;

        private CefRedactionEnabled(String[] extensions)
        {
            // The array is stored as passed.
            this.extensions = extensions;
        }

        @Override
        public boolean isAllowed(String extension)
        {
            // Linear scan with exact, case-sensitive matching.
            for (String e : extensions)
            {
                if (e.equals(extension))
                {
                    return false;
                }
            }

            return true;
        }

    }

}
