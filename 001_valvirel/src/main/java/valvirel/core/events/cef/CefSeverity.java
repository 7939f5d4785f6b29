package valvirel.core.events.cef;

/**
 * Events' severity levels in the CEF format.
 *
 */
public enum CefSeverity {
	UNKNOWN("Unknown"),
	LOW("Low"),
	MEDIUM("Medium"),
	HIGH("High"),
	VERY_HIGH("Very-High");

    /**
     * The index is the clamped numeric severity, so this array must keep exactly 11 entries, for 0
     * through 10.
     */
    private final static CefSeverity[] SEVERITIES_0_TO_10 = new CefSeverity[]{
            LOW, LOW, LOW, LOW,    // 0-3 mapped to LOW
            MEDIUM, MEDIUM, MEDIUM, // 4-6 mapped to MEDIUM
            HIGH, HIGH, // 7-8 mapped to HIGH
            VERY_HIGH, VERY_HIGH // 9-10 mapped to VERY_HIGH
    };
    
    private final static CefSeverity[]  CACHED_VALULES = values();
    
    public static CefSeverity fromInt(int severity)
    {
        // Out-of-range input is clamped, so -3 gives LOW and 42 gives VERY_HIGH.
        severity = Math.max(0, Math.min(10, severity)); // clamp to 0..10
        return SEVERITIES_0_TO_10[severity]; 
    }

    /**
     * Labels are matched first, ignoring case. Otherwise the text is parsed as a float and
     * truncated, so "7.9" gives HIGH. Null or unparsable text gives UNKNOWN.
     */
    public static CefSeverity fromString(String severity)
	{
	    if (severity != null)
	    {
	        for (CefSeverity s : CACHED_VALULES)
	            if (s.label.equalsIgnoreCase(severity))
	                return s;
	        
	        // try as float
	        try
	        {
	            return fromInt((int)Float.parseFloat(severity));
	        }
	        catch (Exception e)
	        {
	            // do nothing
	        }
	    }
	    
		return UNKNOWN;
	}

	private final String label;

	CefSeverity(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
