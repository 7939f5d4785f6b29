package oceanic.iast.events;

/**
 * Event logger that discards all events.
 */
public class NoopCefEventLogger {
    
    /**
     * Events passed here are dropped; nothing is stored or written.
     */
    public void cefEvent(final String message, final String[] headers, final String[][] extensions) {
        // no op
    }
}
