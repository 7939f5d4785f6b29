package oceanic.connectivity;

import java.io.IOException;

/**
 * This exception is thrown from the agent when a 400-type HTTP error is returned from Portal.
 */
public final class ClientErrorException extends IOException {

    private static final long serialVersionUID = 2181268000033868295L;

    /**
     * Being an IOException lets it pass through methods that only declare IOException.
     */
    public ClientErrorException(String message) {
        super(message);
    }
}
