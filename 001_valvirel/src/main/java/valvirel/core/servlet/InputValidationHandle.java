/*
 * Filters request cookies and query-string parameters through HttpRuleService, keeping only
 * entries for which the service returns a non-null result. Cookies are handled as plain Objects,
 * with names and values read through CookieAccessor.
 */
package valvirel.core.servlet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.HttpUtils;

/**
 * Input validation of request cookies and query strings. On any failure the
 * original input is returned unchanged.
 */
final class InputValidationHandle {

	private final HttpRuleService httpRuleService;
	private final CookieAccessor cookieAccess;

	InputValidationHandle(final HttpRuleService httpRuleService, final CookieAccessor cookieAccess) {
		this.httpRuleService = httpRuleService;
		this.cookieAccess = cookieAccess;
	}

	/**
	 * Accepted cookies are packed to the front of a copy in their original order, and null entries
	 * and rejected cookies are dropped. With three cookies and the second rejected, pos ends at 2
	 * and a two-element array is returned. When all pass, the same array instance comes back. A
	 * null array fails inside the try and is returned as null.
	 */
	final Object[] getValidatedCookies(Object[] cookies) {
		try {
			Object[] validated = Arrays.<Object>copyOf(cookies, cookies.length);
			int pos = 0;
			for(final Object cookie : cookies) {
				if (cookie == null) {
					continue;
				}
				final String name = this.cookieAccess.getName(cookie);
				final String value = this.cookieAccess.getValue(cookie);
				if (this.httpRuleService.validateRequestCookie(name, value) != null) {
					validated[pos++] = cookie;
				}
			}
			if (cookies.length == pos) {
				// every cookie passed validation
				return cookies;
			} else {
				return Arrays.<Object>copyOf(validated, pos);
			}
		
		} catch(final Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return cookies;
		}
	}
	
	/**
	 * Rebuilds the string as key=value& for each accepted value, using the value that
	 * validateParameter returns and the map's iteration order. Example: if a=1 is accepted and b=2
	 * is rejected, the result is "a=1&", with a trailing ampersand. When nothing is accepted, the
	 * result is an empty string.
	 */
	final String getValidatedQueryString(final String queryString) {
		try {
			final Map<String, List<String>> parameters = HttpUtils.getParameters(queryString);
			if (parameters == null) {
				// unable to parse query string
				return queryString;
			}
			final StringBuilder validated = new StringBuilder();
			for(final Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
				final List<String> values = parameter.getValue();
				final String key = parameter.getKey();
				for(final String value : values) {
					final String validValue = this.httpRuleService.validateParameter(key, value);
					if (validValue != null) {
						// only add the value if it is valid
						validated.append(key).append("=").append(validValue).append("&");
					}
				}
			}
			return validated.toString();
		
		} catch(final Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return queryString;
		}
	}
	
} // class
