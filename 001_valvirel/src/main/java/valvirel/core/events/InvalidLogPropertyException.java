/*
 * Checked error whose message explains a rejected logging option value.
 */
package valvirel.core.events;

@SuppressWarnings("serial")
class InvalidLogPropertyException extends Exception {

	InvalidLogPropertyException(String message) {
		super(message);
	}
}
