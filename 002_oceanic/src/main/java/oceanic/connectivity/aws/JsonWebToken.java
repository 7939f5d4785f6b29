/*
 * Wraps a token received in the X-WTK-Token header as a ready-to-send "Bearer <token>" value, with
 * a shared NONE instance standing for no token.
 */
package oceanic.connectivity.aws;

import oceanic.utils.StringUtils;

class JsonWebToken {
    private final static String BEARER_TOKEN_PREFIX = "Bearer ";

    static final String HTTP_HEADER_NAME = "X-WTK-Token";

    static final JsonWebToken NONE = new JsonWebToken();

    /**
     * @param jsonWebToken plain token value
     * @return fully formated key to be used in http headers
     */
    private static String fullWebTokenValue(final String jsonWebToken) {
        return BEARER_TOKEN_PREFIX + jsonWebToken;
    }

    /**
     * Blank input yields NONE, while "abc" yields a token whose value is "Bearer abc".
     */
    static JsonWebToken makeFromValue(final String jsonWebToken) {
        if (StringUtils.isBlank(jsonWebToken)) {
            return NONE;
        }

        return new JsonWebToken(jsonWebToken);
    }

    // --- Object

    private final String value;

    private JsonWebToken() {
        this.value = "";
    }

    private JsonWebToken(final String jsonWebToken) {
        this.value = fullWebTokenValue(jsonWebToken);
    }

    /**
     * equals is not overridden here, so only the NONE instance itself reports absent.
     */
    public boolean isPresent() {
        return !NONE.equals(this);
    }

    public String getValue() {
        return value;
    }
}
