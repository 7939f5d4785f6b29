/*
 * Decides whether a POST request that belongs to a session may proceed. It compares the request's
 * Origin, Referer and X-Forwarded-For headers with its Host and X-Forwarded-Host headers, plus a
 * list of always-allowed hosts when one is configured. hasValidOrigin is the entry point: it reads
 * the current ThreadEvent, the HTTP rule storage and the request through the injected accessors,
 * and treats every case it cannot or should not check as valid. On a mismatch, the CSRF rule
 * storage logs the event and its isAllowed setting decides the result.
 */
package valvirel.core.servlet;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.StringUtils;

/**
 * This class is responsible for CSRF origins verification.
 */
class CSRFOriginsHandle {
    /**
     * The index order here is kept in the value arrays passed to logEvent, and it sets the order
     * in which headers are read.
     */
    private static final String[] SOURCE_HEADERS = {
        "Origin",
        "Referer",
        "X-Forwarded-For"
    };

    // Host header is checked first.
    private static final String[] TARGET_HEADERS = {
        "Host",
        "X-Forwarded-Host"
    };

    private final CookieAccessor cookieAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final HttpRuleService httpRuleService;
    /**
     * The value is read on each call, so a reloaded name takes effect without rebuilding this
     * object.
     */
    private final ReloadableValue<String> optionalSessionCookieName;

    /**
     * @param cookieAccess_ CookieAccessor
     * @param servletRequestAccess_ ServletRequestAccessor
     * @param httpRuleService_ HttpRuleService
     * @param optionalSessionCookieName_ ReloadableValue<String>
     */
    CSRFOriginsHandle(final CookieAccessor cookieAccess_, final ServletRequestAccessor servletRequestAccess_,
                      final HttpRuleService httpRuleService_, final ReloadableValue<String> optionalSessionCookieName_) {
        cookieAccess = cookieAccess_;
        servletRequestAccess = servletRequestAccess_;
        httpRuleService = httpRuleService_;
        optionalSessionCookieName = optionalSessionCookieName_;
    }

    private static boolean isSessionCookieSpecifiedByUser(final String sessionCookieName_) {
        return StringUtils.isNotNullAndNotEmpty(sessionCookieName_);
    }

    /**
     * @param req_ Object
     * @return boolean
     */
    @SuppressWarnings("javadoc")
	private boolean hasSession(final Object req_) {
        // With a configured cookie name, a session exists when that cookie has a non-null value;
        // otherwise it exists when a session is returned for the request.
        String sessionCookieName = optionalSessionCookieName.getValue();

        if (isSessionCookieSpecifiedByUser(sessionCookieName)) {
            Object sessCookie;
            Object[] cookies = servletRequestAccess.getCookies(req_);
            sessCookie = cookieAccess.getCookieValue(cookies, sessionCookieName);

            return null != sessCookie;
        } else {
            return SessionAccessUtils.getSession(servletRequestAccess, req_) != null;
        }
    }

    /**
     * @param httpMethod_ String
     * @return boolean
     */
    private boolean isSupportedHttpMethod(String httpMethod_) {
        // Only POST, in any case, is checked, so GET or PUT requests always pass hasValidOrigin.
        return CSRFHttpMethod.POST.name().equalsIgnoreCase(httpMethod_);
    }

    /**
     * Return if CSRF Origins verification has failed
     *
     * @return boolean
     */
    public boolean hasCSRFOriginValidationFailed() {
        ThreadEvent current = ServletServiceEvent.getCurrentEvent();
        // Without a current event there is no flag to read, so the result is false.
        return (current != null) ? ServletServiceEvent.hasCSRFOriginValidationFailed(current) : false;
    }

    /**
     * @param req_ Object
     * @param httpMethod_ String
     * @return boolean
     */
    boolean hasValidOrigin(Object req_, String httpMethod_) {
        ThreadEvent current = ServletServiceEvent.getCurrentEvent();
        // Each early return treats the request as valid: no event, no rule storage, a non-POST
        // method, no session, or a URI not selected for origin checks.
        if (current == null) {
            return true;
        }
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
        if (httpRuleStorage == null || !isSupportedHttpMethod(httpMethod_) || !hasSession(req_)) {
            return true;
        }
        if (!httpRuleStorage.shouldValidateUriCSRFOrigins(ServletServiceEvent.getCurrentHttpRequestURI(current))) {
            return true;
        }
        try {
            CsrfRuleStorage csrfRuleStorage = httpRuleStorage.getCsrfStorage();
            // An always-allowed host in any source header passes the request at once; otherwise
            // the header values already read are reused for the host comparison instead of being
            // read again.
            if (csrfRuleStorage.hasAlwaysAllowedHosts()) {
                String[] sourceHeaderValues = validateWithAllowedHosts(req_, csrfRuleStorage);
                if (sourceHeaderValues == null) {
                    return true;
                }
                return validateWithHostHeaders(csrfRuleStorage, req_, sourceHeaderValues);
            } else {
                return validateWithHostHeaders(csrfRuleStorage, req_);
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return true;
    }

    /**
     * @param req_ Object
     * @param csrfRuleStorage_ CsrfRuleStorage
     * @return String[]
     */
    private String[] validateWithAllowedHosts(final Object req_, CsrfRuleStorage csrfRuleStorage_) {
        String headerValue;
        String[] sourceHeaderValues = new String[SOURCE_HEADERS.length];

        for (int i = 0; i < SOURCE_HEADERS.length; i++) {
            headerValue = servletRequestAccess.getHeader(req_, SOURCE_HEADERS[i]);
            // Returns null as soon as one header is allowed, so later headers are not read; a
            // returned array means none matched, with null entries for absent headers.
            if (headerValue != null && csrfRuleStorage_.isAllowedHost(headerValue)) {
                return null;
            }
            sourceHeaderValues[i] = headerValue;
        }
        return sourceHeaderValues;
    }

    /**
     * @param csrfRuleStorage_ CsrfRuleStorage
     * @param req_ Object
     * @return boolean
     */
    private boolean validateWithHostHeaders(CsrfRuleStorage csrfRuleStorage_, Object req_) {
        String[] sourceHeaderValues = new String[SOURCE_HEADERS.length];
        for (int i = 0; i < SOURCE_HEADERS.length; i++) {
            sourceHeaderValues[i] = servletRequestAccess.getHeader(req_, SOURCE_HEADERS[i]);
        }

        return validateWithHostHeaders(csrfRuleStorage_, req_, sourceHeaderValues);
    }

    /**
     * @param csrfRuleStorage_ CsrfRuleStorage
     * @param req_ Object
     * @param sourceHeaderValues_ String[]
     * @return boolean
     */
    private boolean validateWithHostHeaders(CsrfRuleStorage csrfRuleStorage_, Object req_, String[] sourceHeaderValues_) {
        // When ArraysUtils.containsElements rejects the source values, for example when no source
        // header is present, the rule action decides without comparing hosts.
        if (!ArraysUtils.containsElements(sourceHeaderValues_)) {
            return applyAction(csrfRuleStorage_,
                               "Missing source origin");
        }

        String[] targetHeaderValues = new String[TARGET_HEADERS.length];
        String headerValue;

        for (int i = 0; i < TARGET_HEADERS.length; i++) {
            headerValue = servletRequestAccess.getHeader(req_, TARGET_HEADERS[i]);

            if (headerValue != null) {
                int portIndex = headerValue.indexOf(':');
                // Only a colon after the first character counts as a port separator:
                // "example.com:8080" becomes "example.com", while a value with a leading colon is
                // left as is.
                if (portIndex > 0) {
                    // If there is a colon, then the preceding string is the host
                    headerValue = headerValue.substring(0, portIndex);
                }

                // Any non-null source value that DomainNameUtils places in this target's domain
                // accepts the request; since Host is tried first, X-Forwarded-Host is read only if
                // Host did not match.
                for (String sourceHeaderValue : sourceHeaderValues_) {
                    if (sourceHeaderValue != null && DomainNameUtils.isUrlInDomain(sourceHeaderValue, headerValue)) {
                        return true;
                    }
                }
            }

            // Stored for the log entry after port stripping, or as null when the header is absent.
            targetHeaderValues[i] = headerValue;
        }

        return applyAction(csrfRuleStorage_,
                           "Source origin does not match target origin",
                           sourceHeaderValues_, targetHeaderValues);
    }

    /**
     * @param csrfRuleStorage_ CsrfRuleStorage
     * @param eventDescription_ String
     * @param sourceHeaderValues_ String[]
     * @param targetHeaderValues_ String[]
     * @return boolean
     */
    private static boolean applyAction(CsrfRuleStorage csrfRuleStorage_,
                                      String             eventDescription_,
                                      String[]           sourceHeaderValues_,
                                      String[]           targetHeaderValues_) {
        // The event is logged whichever way the rule decides, and the result is the rule's own
        // isAllowed value.
        csrfRuleStorage_.logEvent(eventDescription_, sourceHeaderValues_, targetHeaderValues_);
        return csrfRuleStorage_.isAllowed();
    }

    /**
     * @param csrfRuleStorage_ CsrfRuleStorage
     * @param eventDescription_ String
     * @return boolean
     */
    private static boolean applyAction(CsrfRuleStorage csrfRuleStorage_,
                                      String             eventDescription_) {
        // Missing-origin events are logged without header arrays.
        return applyAction(csrfRuleStorage_, eventDescription_, null, null);
    }
}
