package valvirel.core.armr.http;

/**
 * Gives the servlet hooks the HTTP rules in force and validates request data against them.
 */
public interface HttpRuleService {

    /**
     * @return the storage of the HTTP rules in force, or null if none is
     */
    HttpRuleStorage getHttpRuleStorage();

    boolean isInputValidationEnabled();

    /**
     * @return the values to use in place of the parameter's values
     */
    String[] validateParameter(String parameterName, String[] parameterValues);

    String validateParameter(String parameterName, String parameterValue);

    String getValidatedCookieHeader(String cookieHeader);

    String validateRequestCookie(String cookieName, String cookieValue);

    String validateRequestHeader(String headerName, String headerValue);

    String validateMethod(String methodValue);

    boolean shouldPerformCRLFInjectionAttackOnCookies();

    /**
     * @return false if a CRLF injection in the cookie is to be stopped
     */
    boolean validateCRLFInjectionAttackOnCookies(String methodOrResource, String name, String value);

    /**
     * @return false if a CRLF injection in the header is to be stopped
     */
    boolean validateCRLFInjectionAttackOnHeaders(String methodOrResource, String name, String value);
}
