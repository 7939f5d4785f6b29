package valvirel.core.ai.logging.cef;

/**
 * Receives security events in CEF form.
 */
public interface CefEventListener
{

	/**
	 * @param message    the event's prefix
	 * @param headers    device product, device version, device event class id, name and severity
	 * @param extensions the extensions, each a key and value pair
	 */
	public void cefEvent( String message, String[] headers, String[][] extensions );

}
