package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.NonceGenerator;
import valvirel.core.utils.StringUtils;

/**
 * Handle CSRF logic.
 */
class CsrfStpHandle {

    /**
     * Status sent only when the backend's logAndApplyAction returns false after a token mismatch.
     */
    private static final int HTTP_ERROR_CODE = 403;

    private final CsrfStpBackend csrfStpBackend;
    private final HttpSessionAccessor httpSessionAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final ServletResponseAccessor servletResponseAccess;

    CsrfStpHandle(CsrfStpBackend csrfStpBackend, HttpSessionAccessor httpSessionAccess,
                    ServletRequestAccessor servletRequestAccess, ServletResponseAccessor servletResponseAccess) {
        this.csrfStpBackend = csrfStpBackend;
        this.httpSessionAccess = httpSessionAccess;
        this.servletRequestAccess = servletRequestAccess;
        this.servletResponseAccess = servletResponseAccess;
    }

    /**
     * A token is created for a key only when neither the session nor the current event holds one,
     * so existing tokens are never replaced. In single-token mode every missing key gets the token
     * made above; otherwise each missing key gets a fresh one. Session and event get the same
     * value so later steps in this request see it.
     */
    void bindCSRFTokensToSession(Object session) {
        String token = generateCsrfToken();
        for (String key : CSRFHttpMethod.TOKEN_KEYS) {
            String sessionAttr = (String) httpSessionAccess.getAttribute(session, key);
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            String eventAttr = (String) ServletServiceEvent.getCurrentStateValue(event, key);
            if (StringUtils.isNullOrEmpty(sessionAttr) && StringUtils.isNullOrEmpty(eventAttr)) { // No CSRF token found
                // Create the token and put it into the session
                if (!csrfStpBackend.isSingleTokenEnabled()) {
                    token = generateCsrfToken();
                }
                httpSessionAccess.setAttribute(session, key, token);
                ServletServiceEvent.setCurrentState(event, key, token);
            }
        }
    }

    String generateCsrfToken() {
        return NonceGenerator.generateUrlSafeNonce();
    }

    /**
     * Returns false only when token validation fails and the backend asks to block; the 403 has
     * then already been sent. A disabled rule, or any Throwable, lets the request through.
     */
    boolean validateAndSetCSRFTokens(Object request, Object response) {
        try {
            if (!isRuleEnabled()) {
                return true;
            }
            if (isRequestCSRFTokenValid(request, response)) {
                // Tokens reach the event only after a passing check; handleHttpRedirect reads them
                // from there.
                setCSRFTokens(request);
            } else {
                return false;
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        return true;
    }

    /**
     * The URL step has its own try so a failure there still lets the tokens be copied. A null or
     * empty URL leaves the URL state unset, and redirect injection is then skipped.
     */
    private void setCSRFTokens(Object request) {
        // Set the request URL for Javascript CSRF injection
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        try {
            StringBuffer requestURL = servletRequestAccess.getRequestURL(request);
            if (requestURL != null) {
                String url = requestURL.toString();
                if (StringUtils.isNotNullAndNotEmpty(url)) {
                    ServletServiceEvent.setCurrentState(event, "X-Oceanic-Request-URL", url);
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        // Set the CSRF Tokens
        // Note: No need to create a session here, if one isn't already available then
        // there is nothing Javascript CSRF protection rule needs to set in the event
        // state.
        Object session = SessionAccessUtils.getSession(servletRequestAccess, request);
        if (session == null) {
            return; // no session, nothing to add to event
        }
        try {
            for (String key : CSRFHttpMethod.TOKEN_KEYS) {
                String val = (String) httpSessionAccess.getAttribute(session, key);
                // A null session value is copied too, overwriting any token already in the event.
                ServletServiceEvent.setCurrentState(event, key, val);
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
    }

    /**
     * Check if rule is enabled
     * @return true if rule is enabled; false otherwise
     */
    public boolean isRuleEnabled() {
        return csrfStpBackend.isRuleEnabled();
    }

    /**
     * Check whether the incoming HTTP request requires validation of its CSRF token.
     *
     * @param request The HTTP request.
     * @return true if a validation of the CSRF token is required; false otherwise
     */
    public boolean isValidationRequiredForRequest(Object request) {
        // Don't try to process the request if the servlet request doesn't yet
        // have any backing session. Either they are not using session tracking,
        // or there is no session-activity happening yet and if this is the case
        // then CSRF protection logic is unnecessary.
        Object session = SessionAccessUtils.getSession(servletRequestAccess, request);
        if (session == null) {
            return false;
        }

        try {
            // Check if the request is a multipart request, if it is, then avoid verification of the CSRF token and just
            // pass it along to save Agent from consuming the input stream.
            String method = servletRequestAccess.getMethod(request);
            String contentType = servletRequestAccess.getContentTypeOrNull(request);
            if (HttpUtils.isMultipartContent(method, contentType)) {
                return false;
            }

            // If the HTTP request method is not currently supported, then no validation is required
            // and the rule will not process the request in any way.
            if (!CSRFHttpMethod.isSupported(method)) {
                return false;
            }
            if (isURIWhitelisted(servletRequestAccess.getRequestURI(request))) {
                return false;
            }

            // Check if the rule is enforcing protection for the particular HTTP method
            if (!isRuleEnforcingProtectionForMethod(method)) {
                return false;
            }

            // if the session is new, then the client can't have seen a page to make
            // a follow up POST, PUT or DELETE request. This pattern can be used by an
            // attacker to force a POST, PUT or DELETE to misuse the sessions from
            // legitimate users.
            if (httpSessionAccess.isNew(session)) {
                return false;
            }

            // Only the header's presence is checked, not its value.
            if (servletRequestAccess.getHeader(request, "X-Requested-With") == null) {
                return true; // X-Requested-With header missing so perform verification
            }

            if (csrfStpBackend.isValidateXRequestedWithHeaderEnabled()) {
                // Validate even though the X-Requested-With header is set
                return true;
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return false;
    }

    /**
     * Check if request CSRF token is valid
     * @param request servlet request
     * @param response servlet response
     * @return true if eventReport can be sent normally; false if HTTP error code 403 should be returned to the caller
     * @throws IOException if sending the error response fails
     */
    boolean isRequestCSRFTokenValid(Object request, Object response) throws IOException {
        // First we do all the logic that can skip CSRF token validation,
        // regardless of whether or not we detect a state changing event.
        if (!isValidationRequiredForRequest(request)) {
            return true;
        }

        Object session = SessionAccessUtils.getSession(servletRequestAccess, request);
        // If we don't have a session, then we don't have a token to validate, and
        // furthermore, protecting for CSRF attacks puts the onus on the client
        // to recognize that they are in a session and to send the token.
        if (session == null) {
            // We don't have an HTTP session so validation restriction doesn't apply
            return true;
        }

        try {
            // Verify the CSRF token
            validateCSRFToken(session, request);
        } catch (CsrfException e) {
            // The exception message is what the backend logs; its decision sets the return value.
            return applyCSRFAction(e.getMessage(), response);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        // Throwables other than CsrfException let the request through.
        return true;
    }

    private boolean isURIWhitelisted(String uri) {
        return csrfStpBackend.isURIWhitelisted(uri);
    }

    private boolean isRuleEnforcingProtectionForMethod(String method) {
        return csrfStpBackend.isRuleEnforcingProtectionForMethod(method);
    }

    /**
     * The expected token depends on the HTTP method, but the request value is always read under
     * the one configured parameter name. Methods that are not supported are not checked.
     */
    private void validateCSRFToken(Object session, Object request) throws CsrfException {
        CSRFHttpMethod httpMethod = CSRFHttpMethod.resolve(servletRequestAccess.getMethod(request));
        if (!httpMethod.isSupported()) {
            return;
        }

        // Get the expected CSRF token from the HTTP session
        String expected = (String) httpSessionAccess.getAttribute(session, httpMethod.tokenKey());

        // Next get the CSRF token that is included in the request
        String actual = servletRequestAccess.getParameterOrNull(request, csrfStpBackend.getRequestCSRFTokenName());

        verifyCSRFTokens(expected, actual);
    }

    /**
     * Apply CSRF rule if CSRF token validation failed.
     * @param message eventReport message
     * @param response servlet response
     * @return true if eventReport can be sent normally; false if HTTP error code 403 was returned to the caller
     * @throws IOException if sending the error response fails
     */
    private boolean applyCSRFAction(String message, Object response) throws IOException {
        // True means the request proceeds despite the failed check; false means the caller must
        // stop because a 403 is sent below.
        boolean ret = csrfStpBackend.logAndApplyAction(message);
        // if the eventReport/error was not returned from this rule,
        // return the fake HTTP forbidden error to the client
        if (!ret) {
            servletResponseAccess.sendError(response, HTTP_ERROR_CODE, "CSRF token validation failed");
        }
        return ret;
    }

    /**
     * This method injects CSRF prevention token in the Location http header if response is a redirection.
     * Status code 3xx indicates to the client browser that redirection to another URL is required.
     *
     * @param newLocation the redirect location
     * @return the new location string
     */
    String handleHttpRedirect(String newLocation) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        return handleHttpRedirect(newLocation,
                        (String) ServletServiceEvent.getCurrentStateValue(event, "X-Oceanic-Request-URL"),
                        (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey()));
    }

    /**
     * Inject the CSRF token into the redirect location using the given request URL and token.
     *
     * @param newLocation the redirect location
     * @param requestURL the request URL
     * @param csrfToken the CSRF token
     * @return the new location string
     */
    String handleHttpRedirect(String newLocation, String requestURL, String csrfToken) {
        // Only the token's presence is logged, never its value.
        if (requestURL != null && csrfToken != null) {
            CSRFInjector csrfInjector = new CSRFInjector(csrfStpBackend, csrfToken, null, requestURL);
            if (isHttpRedirectInjectable(csrfInjector, newLocation)) {
                return injectTokenIntoLocation(csrfInjector, newLocation);
            }
        } else {
            VMLog.debug(LogCategory.HTTP, "The method 'httpServletResponse' was invoked but it was not " +
                        "possible to inject the CSRF token due to NULL value(s) passed to the method.\n" +
                        "  requestURL = " + requestURL + "\n" +
                        "  csrfToken = " + (csrfToken == null ? "null" : "<present>"));
        }
        return newLocation;
    }

    /**
     * Check if httpRedirect is injectable.
     *
     * @param injector                   the Agent CSRFInjector.
     * @param newLocation                the perspective new location.
     * @return true if eligible.
     */
    public boolean isHttpRedirectInjectable(CSRFInjector injector, String newLocation) {
        return injector.isInjectableAttributeURL(CSRFHttpMethod.GET, newLocation);
    }

    /**
     * Inject token into the location URL.
     *
     * @param injector                   the Agent CSRFInjector.
     * @param newLocation                the perspective new location without token.
     * @return inject location URL
     */
    public String injectTokenIntoLocation(CSRFInjector injector, String newLocation) {
        return injector.injectCSRFTokenIntoUrl(newLocation);
    }

    /**
     * Compare the expected token to the actual token.
     *
     * @param expected the expected token
     * @param actual the actual token
     *
     * @throws CsrfException exception when the verification fails
     */
    static void verifyCSRFTokens(String expected, String actual) throws CsrfException {
        if (StringUtils.isNullOrEmpty(expected)) {
            throw new CsrfException("Session CSRF token is missing");
        }
        if (StringUtils.isNullOrEmpty(actual)) {
            throw new CsrfException("Request CSRF token is missing");
        }
        // Compare the tokens
        if (!actual.equals(expected)) {
            throw new CsrfException("CSRF tokens failed to match");
        }
    }
}
