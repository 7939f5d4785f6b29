/*
 * Holds the request method and URI as two final strings set once by the constructor.
 */
package valvirel.core.servlet;

public class ServletRequestInitialAttributes {

    public final String requestMethod;
    public final String requestUri;

    public ServletRequestInitialAttributes(String requestMethod, String requestUri) {
        this.requestMethod = requestMethod;
        this.requestUri = requestUri;
    }
}
