/*
 * Maps HTTP method names to GET and POST, the two methods that carry a CSRF token and each have a
 * token key, and to UNIDENTIFIED for everything else; resolve is the single lookup and both
 * isSupported forms build on it.
 */
package valvirel.core.servlet;

public enum CSRFHttpMethod {

    /**
     * HTTP GET
     */
    GET("_OCEANIC_GET_CSRF_TOKEN"),

    /**
     * HTTP POST
     */
    POST("_OCEANIC_POST_CSRF_TOKEN"),

    /**
     * CSRF protection not available
     */
    UNIDENTIFIED("");

    /**
     * Holds only the GET and POST keys, in that order; it can call tokenKey() because enum
     * constants are created before this static field.
     */
    static final String[] TOKEN_KEYS = {
            GET.tokenKey(),
            POST.tokenKey()
    };

    private String tokenKey;

    /**
     * @param key_ String
     */
    private CSRFHttpMethod(final String key_) {
        tokenKey = key_;
    }

    /**
     * @return String
     */
    String tokenKey() {
        return tokenKey;
    }

    /**
     * @param httpMethodName_ String
     * @return CSRFHttpMethod
     */
    public static CSRFHttpMethod resolve(final String httpMethodName_) {
        // The match ignores case: "post" gives POST, while null or "PUT" fall through to
        // UNIDENTIFIED.
        if (httpMethodName_ != null) {
            if (GET.name().equalsIgnoreCase(httpMethodName_)) {
                return GET;
            } else if (POST.name().equalsIgnoreCase(httpMethodName_)) {
                return POST;
            }
        }

        return UNIDENTIFIED;
    }

    /**
     * @return boolean
     */
    public boolean isSupported() {
        return this != UNIDENTIFIED;
    }

    /**
     * @param httpMethodName_ String
     * @return boolean
     */
    static boolean isSupported(final String httpMethodName_) {
        return resolve(httpMethodName_) != UNIDENTIFIED;
    }
}
