package oceanic.portal;

/**
 * Communication with the controller (or Elasticsearch) failed or was refused.
 */
public class ControllerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
