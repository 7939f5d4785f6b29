package valvirel.core.armr.http;

/**
 * What the servlet traps, handles and proxies ask of the http rules.
 */
public interface HttpRuleService {

	boolean isInputValidationEnabled();

	String[] validateParameter(String parameterName, String[] parameterValues);

	String validateParameter(String parameterName, String parameterValue);

	HttpRuleStorage getHttpRuleStorage();

	String getValidatedCookieHeader(String cookieHeader);

	String validateRequestCookie(String cookieName, String cookieValue);

	String validateRequestHeader(String headerName, String headerValue);

	String validateMethod(String methodValue);

	boolean shouldPerformCRLFInjectionAttackOnCookies();

	boolean validateCRLFInjectionAttackOnCookies(String methodOrResource, String name, String value);

	boolean validateCRLFInjectionAttackOnHeaders(String methodOrResource, String name, String value);
}
