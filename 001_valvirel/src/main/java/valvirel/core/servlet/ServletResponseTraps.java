/*
 * Intercepts calls on a servlet response and its outputs, which are the writer, output stream and
 * JSP writer, plus content length, cookies, headers and redirects, before handing them to the real
 * response through the accessors. For outputs, getOutput fetches the raw object,
 * shouldCreateVerifier decides from the content type and the enabled XSS and CSRF rules, and a
 * lookup method either reuses a verified output already stored in the current ThreadEvent's state
 * under the raw output or builds a new proxy. That per-thread event state is shared by all the
 * output paths, and the GETTING_OUTPUT key in it marks an output getter that is already running.
 * Header, cookie and redirect methods check tainted values with the rule services and return
 * without delegating when a check returns true. A Location value that passes these checks may be
 * rewritten by the CSRF handle.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.accessors.BodyContentAccessor;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.JspContextAccessor;
import valvirel.core.accessors.JspWriterAccessor;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.accessors.ServletOutputStreamAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogLevel;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

public final class ServletResponseTraps {
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
    private static final String LOCATION_HEADER = "Location";
    /**
     * Key in the thread event's state; while it holds a non-null value, nested getWriter or
     * getOutputStream calls return the raw output without verification.
     */
    private static final String GETTING_OUTPUT = "X-Oceanic-Getting-Output";
    
    private final CsrfStpBackend csrfStpBackend;
    /**
     * Wraps the same backend together with the session, request and response accessors; its
     * isRuleEnabled gates CSRF handling in the output, header, redirect and content-length paths.
     */
    private final CsrfStpHandle csrfStpHandle;
    
    private final RedirectHandle redirectHandle;
    private final HeaderHandle headerHandle;
    
    /**
     * Prefixes compared case-insensitively against the trimmed content type, so "text/html;
     * charset=UTF-8" matches because only the first nine characters are compared.
     */
    private static final String[] HTML_CONTENT_TYPES = {
            "text/html"
    };
    
    private final boolean isDebug;
    private final Log log;
    
    private final XssBackend xssBackend;
    private final TaintingService taintingService;
    private final HttpRuleService httpRuleService;
    
    /**
     * Output classes matched here get an uninitialised instance of their own class, tagged with
     * the verifier, in place of the proxy's verified output.
     */
    private final ClassNameMatcher zombiedClassesMatcher;

    /**
     * Per-kind switches (writer, stream, JSP) that return the raw output without any verifier.
     */
    private final DisableOutputVerifiers disableOutputVerifiers;
    
    /**
     * Read once in the constructor, while the other three lexing settings stay ReloadableValues
     * and are passed to each proxy in that form.
     */
    private final boolean bufferlessLexing;
    private final ReloadableValue<String> byteEncodingCharset;
    private final ReloadableValue<Boolean> disableByteLexing;
    private final ReloadableValue<Boolean> disableNonASCIILexing;

    private final ServletApiVersion servletApiVersion;
    
    private final BodyContentAccessor bodyContentAccess;
    private final CookieAccessor cookieAccess;
    private final JspContextAccessor jspContextAccess;
    private final JspWriterAccessor jspWriterAccess;
    private final ServletResponseAccessor servletResponseAccess;
    private final ServletOutputStreamAccessor servletOutputStreamAccessor;
    
    private final StringDataWrapperFactory stringDataWrapperFactory;
    
    public ServletResponseTraps(boolean isDebug,
                                Log log,
                                CsrfStpBackend csrfStpBackend,
                                XssBackend xssBackend,
                                TaintingService taintingService,
                                TaintDataOperations taintDataOperations,
                                HttpRuleService httpRuleService,
                                ClassNameMatcher zombiedClassesMatcher,
                                DisableOutputVerifiers disableOutputVerifiers,
                                ReloadableValue<Boolean> bufferlessLexing,
                                ReloadableValue<String> byteEncodingCharset,
                                ReloadableValue<Boolean> disableByteLexing,
                                ReloadableValue<Boolean> disableNonASCIILexing,
                                ServletAccessors accessors,
                                StringDataWrapperFactory stringDataWrapperFactory) {
        this.isDebug = isDebug;
        this.log = log;
        this.xssBackend = xssBackend;
        this.taintingService = taintingService;
        this.httpRuleService = httpRuleService;
        this.zombiedClassesMatcher = zombiedClassesMatcher;
        this.disableOutputVerifiers = disableOutputVerifiers;
        
        // Both handles share the response accessor that this class also uses for the final
        // delegating calls.
        this.headerHandle = new HeaderHandle(httpRuleService, accessors.getServletResponseAccessor());
        this.redirectHandle = new RedirectHandle(httpRuleService, taintingService, taintDataOperations,
                accessors.getServletResponseAccessor());
        this.csrfStpBackend = csrfStpBackend;
        this.csrfStpHandle = new CsrfStpHandle(csrfStpBackend, accessors.httpSessionAccess,
                accessors.getServletRequestAccessor(), accessors.getServletResponseAccessor());

        // Snapshot: reloading bufferlessLexing later does not change what proxies built by this
        // instance receive.
        this.bufferlessLexing = bufferlessLexing.getValue();
        this.byteEncodingCharset = byteEncodingCharset;
        this.disableByteLexing = disableByteLexing;
        this.disableNonASCIILexing = disableNonASCIILexing;
        
        this.servletApiVersion = accessors.servletApiVersion;
        
        this.bodyContentAccess = accessors.bodyContentAccess;
        this.cookieAccess = accessors.cookieAccess;
        this.jspContextAccess = accessors.getJspContextAccessor();
        this.jspWriterAccess = accessors.jspWriterAccess;
        this.servletResponseAccess = accessors.getServletResponseAccessor();
        this.servletOutputStreamAccessor = accessors.servletOutputStreamAccessor;

        this.stringDataWrapperFactory = stringDataWrapperFactory;
    }

    /**
     * Caller must pass a non-null value; shouldCreateVerifier only calls this after ruling out
     * null or empty. Example: " TEXT/HTML;charset=utf-8" trims to "TEXT/HTML;charset=utf-8", whose
     * first 9 characters match "text/html" ignoring case, so the result is true;
     * "application/json" gives false.
     */
    private static boolean isSupportedContentType(String contentType) {
        final String trimmed = contentType.trim();
        for (final String HTML_CONTENT_TYPE : HTML_CONTENT_TYPES) {
            if (trimmed.regionMatches(true, 0, HTML_CONTENT_TYPE, 0, HTML_CONTENT_TYPE.length()))
                return true;
        }
        return false;
    }

    /**
     * Strict check used for non-HTML content types: true only with a current event, a non-null
     * URI, and a backend that enforces HTML lexing for that URI.
     */
    private boolean xssRuleForURIEnabled() {
        boolean isEnabled = false;
        final ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (currentEvent != null) {
            final String uri = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
            if (uri != null)
                isEnabled = xssBackend.shouldEnforceHTMLLexing(uri);
        }
        return isEnabled;
    }
    
    /**
     * Looser check used for HTML or unknown content types: the URI is passed even when null, and
     * any rule found for the URI or a default rule is enough.
     */
    private boolean xssRuleForURIorDefaultEnabled() {
        boolean isEnabled = false;
        final ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (currentEvent != null) {
            final String uri = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
            isEnabled = xssBackend.getXssRuleForUriOrDefault(uri) != null;
        }
        return isEnabled;
    }

    /**
     * Returns true only when both objects are present, the output is not one of this code's own
     * classes, the response is an HTTP response, and the applicable XSS or CSRF rule is enabled.
     */
    private boolean shouldCreateVerifier(Object response, Object output, String contentType) {
        boolean shouldCreate = false;
        
        if (response != null && output != null) {
            // This package's proxy classes fall under this prefix, so an output that is already
            // wrapped is not wrapped again.
            if (output.getClass().getName().startsWith("valvirel")) {
                shouldCreate = false;
            } else {
                // Non-HTTP responses are left with shouldCreate false.
                if (servletResponseAccess.isHttpServletResponse(response)) {
                    // No content type set yet: the output may still produce HTML, so a default XSS
                    // rule or an enabled CSRF rule is enough.
                    if (StringUtils.isNullOrEmpty(contentType)) {
                        shouldCreate = (xssRuleForURIorDefaultEnabled() ||
                                csrfStpHandle.isRuleEnabled());
                    } else {
                        // if not a known supported content type (including any type of html production
                        // through the content type)
                        if (! isSupportedContentType(contentType)) {
                            // then if the current URI is covered by an XSS rule 
                            shouldCreate = xssRuleForURIEnabled();
                        } else {
                            // HTML content type: the same test as an unset type applies.
                            shouldCreate = (xssRuleForURIorDefaultEnabled() ||
                                    csrfStpHandle.isRuleEnabled());
                        }
                    }
                } 
            }
        } else {
            // Missing response or output is only logged, and the result stays false.
            if (isDebug)
                log.log(LogLevel.DEBUG, LOG_CATEGORY,
                        "Failed to create a verifier because there is no response or output object!");
        }
        
        return shouldCreate;
    }
    
    /**
     * Returns null when the accessor throws, so shouldCreateVerifier treats a failed lookup the
     * same as an unset content type.
     */
    private String getContentType(Object response) {
        String type = null;
        try {
            type = servletResponseAccess.getContentType(response);
        } catch (Exception e) {
            log.log(LogLevel.DEBUG, LogCategory.SERVLET, "Failed to get the content type of the Servlet response: " + response);
        }
        return type;
    }
    
    /**
     * Synchronized on this instance, so proxy creation is serialised across all threads that share
     * it. Here "response" is the raw writer. If verifier construction failed, the raw writer is
     * returned unwrapped.
     */
    private synchronized Object newPrintWriter(String contentType, Object response) {
        final ServletOutputVerifier verifier = newPrintWriterVerifier(contentType, response);
        if (verifier == null)
            return response;
        else
            return getVerifiedOutput(verifier, response);
    }

    /**
     * Same as newPrintWriter, plus the class-matcher path. A substitute instance is returned only
     * when there is a thread event to record raw writer to substitute; without one, the raw writer
     * is returned and the substitute is dropped.
     */
    private synchronized Object newJspWriter(String contentType, Object response) {
        final ServletOutputVerifier verifier = newJspWriterVerifier(contentType, response);
        if (verifier == null) {
            return response;
        } else {
            final Object zombieOutput;
            if (shouldTrapWithZombieClass(response)) {
                // allocateInstance skips constructors, so the new object's own fields hold default
                // values; it is linked to the verifier only through its tag's reference.
                zombieOutput = UnsafeUtils.allocateInstance(response.getClass());
                TagAccessor.getTag(zombieOutput).reference = verifier;
                final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
                if (event != null) {
                    event.setState(response, zombieOutput);
                    return zombieOutput;
                } else {
                    return response;
                }
            } else {
                return getVerifiedOutput(verifier, response);
            }
        }
    }

    /**
     * Matches on the runtime class name of the output, not on the declared type.
     */
    private boolean shouldTrapWithZombieClass(Object target) {
        return zombiedClassesMatcher.containsSlashName(target.getClass().getName());
    }

    /**
     * Stream counterpart of newJspWriter with the same substitute-instance rules.
     */
    private synchronized Object newServletOutputStream(String contentType, Object response) {
        final ServletOutputVerifier verifier = newServletOutputStreamVerifier(contentType, response);
        if (verifier == null) {
            return response;
        } else {
            final Object zombieOutput;
            if (shouldTrapWithZombieClass(response)) {
                zombieOutput = UnsafeUtils.allocateInstance(response.getClass());
                TagAccessor.getTag(zombieOutput).reference = verifier;
                final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
                if (event != null) {
                    event.setState(response, zombieOutput);
                    return zombieOutput;
                } else {
                    return response;
                }
            } else {
                return getVerifiedOutput(verifier, response);
            }
        }
    }
    
    /**
     * Records raw output to verified output in the thread state, which is what the lookup methods
     * read on later calls.
     */
    private static Object getVerifiedOutput(ServletOutputVerifier verifier, Object response) {
        final Object ret = verifier.getVerifiedOutput();
        ServletServiceEvent.setCurrentState(response, ret);
        return ret;
    }
    
    /**
     * Any Throwable from proxy construction goes to the self-test when it is enabled and yields
     * null, so callers fall back to the raw writer.
     */
    private ServletOutputVerifier newPrintWriterVerifier(String contentType, Object response) {
        try {
            return new ServletPrintWriterProxy(
                    log,
                    contentType,
                    response,
                    csrfStpBackend,
                    xssBackend,
                    httpRuleService,
                    taintingService,
                    bufferlessLexing,
                    byteEncodingCharset,
                    disableByteLexing,
                    disableNonASCIILexing,
                    stringDataWrapperFactory);
        } catch (Throwable e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
            return null;
        }
    }

    private ServletOutputVerifier newJspWriterVerifier(String contentType, Object response) {
        try {
            // Unlike the other two proxies, this one also receives a proxy superclass that the
            // body-content accessor derives from the raw JSP writer.
            return new JspWriterProxy(
                    log,
                    contentType,
                    response,
                    csrfStpBackend,
                    xssBackend,
                    httpRuleService,
                    taintingService,
                    bufferlessLexing,
                    byteEncodingCharset,
                    disableByteLexing,
                    disableNonASCIILexing,
                    bodyContentAccess,
                    jspWriterAccess,
                    bodyContentAccess.getProxySuperclass(response),
                    stringDataWrapperFactory);
        } catch (Throwable e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
            return null;
        }
    }

    private ServletOutputVerifier newServletOutputStreamVerifier(String contentType, Object response) {
        try {
            return new ServletOutputStreamProxy(
                    log,
                    contentType,
                    response,
                    csrfStpBackend,
                    xssBackend,
                    httpRuleService,
                    taintingService,
                    bufferlessLexing,
                    byteEncodingCharset,
                    disableByteLexing,
                    disableNonASCIILexing,
                    servletApiVersion,
                    servletOutputStreamAccessor,
                    stringDataWrapperFactory);
        } catch (Throwable e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
            return null;
        }
    }

    /**
     * Without a thread event nothing can be cached, so the writer is returned unverified.
     * Otherwise a verified output stored earlier for this same raw writer is reused, so repeated
     * getWriter calls in one request return the same proxy.
     */
    private Object lookupPrintWriter(Object writer, String contentType) {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null)
            return writer;
        final Object prevVerifier = ServletServiceEvent.getCurrentStateValue(event, writer);
        if (prevVerifier != null)
            return prevVerifier;
        else {
            if (isDebug)
                log.log(LogLevel.DEBUG, LOG_CATEGORY,
                        "Creating new PrintWriter verifier for class: " + writer.getClass().getName());
            return newPrintWriter(contentType, writer);
        }
    }
    
    /**
     * Entry point for getWriter on a response. The raw writer is fetched first; verification is
     * skipped when writers are disabled, when shouldCreateVerifier says no, or for one
     * writer-wrapper class matched by its full name.
     */
    Object invokeGetWriter(Object thisResponse) throws IOException {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // A non-null marker means an outer getWriter on a wrapping response is in progress, so
        // this inner call returns the raw writer and only the outer result is verified.
        if (ServletServiceEvent.getCurrentStateValue(event, GETTING_OUTPUT) != null)
            return servletResponseAccess.getWriter(thisResponse);
        // Called outside the try, so an IOException from the real getWriter reaches the caller
        // unchanged, while failures after this point are caught below.
        final Object writer = getOutput(event, thisResponse, true);
        try {
            if (disableOutputVerifiers.isWriterDisabled) {
                if (isDebug)
                    log.log(LogLevel.DEBUG, LOG_CATEGORY,
                            "Skipped verifier for class: " + writer.getClass().getName());
                return writer;
            } else {
                // See if there is an existing verifier
                String type = getContentType(thisResponse);
                if (shouldCreateVerifier(thisResponse, writer, type)) {
                    // this writer wrapper is left unverified
                    if ("oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(writer.getClass().getName())) {
                        if (isDebug)
                            log.log(LogLevel.DEBUG, LOG_CATEGORY,
                                    "Verifier was not created for output: " + writer + " with content-type: " + type);
                        return writer;
                    }
                    
                    final Object ret = lookupPrintWriter(writer, type);
                    // A null lookup result falls back to the raw writer.
                    return (ret == null) ? writer : ret;
                } else {
                    if (isDebug)
                        log.log(LogLevel.DEBUG, LOG_CATEGORY,
                                "Verifier was not created for output: " + writer + " with content-type: " + type);
                    return writer;
                }
            }
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(e);
            }
            return writer;
        }
    }

    /**
     * Stream counterpart of lookupPrintWriter: it reuses the stored verified stream for this raw
     * stream, or builds one.
     */
    private Object lookupOutputStream(String contentType, Object stream) {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null)
            return stream;
        final Object prevStream = ServletServiceEvent.getCurrentStateValue(event, stream);
        if (prevStream != null)
            return prevStream;
        else {
            if (isDebug)
                log.log(LogLevel.DEBUG, LOG_CATEGORY,
                        "Creating new StreamWriter verifier for class: " + stream.getClass().getName());
            return newServletOutputStream(contentType, stream);
        }
    }
    
    /**
     * Gets the response's writer or stream, noting meanwhile that it is being got: a response wrapper (such as Spring's
     * async-safe one) whose output wraps the output of the response it wraps gets that output inside this call, and
     * then only the wrapper's output is verified, so that nothing is checked or given a CSRF token twice.
     */
    private Object getOutput(ThreadEvent event, Object thisResponse, boolean writer) throws IOException {
        // The marker is set before delegating and cleared in finally, so an exception from the
        // getter cannot leave the marker set and make later calls skip verification.
        ServletServiceEvent.setCurrentState(event, GETTING_OUTPUT, thisResponse);
        try {
            return writer ? servletResponseAccess.getWriter(thisResponse) : servletResponseAccess.getOutputStream(thisResponse);
        } finally {
            ServletServiceEvent.setCurrentState(event, GETTING_OUTPUT, null);
        }
    }

    /**
     * Entry point for getOutputStream. It follows invokeGetWriter but has no class exclusion, and
     * the raw stream is cast to OutputStream before the try.
     */
    Object invokeGetOutputStream(Object thisResponse) throws IOException {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (ServletServiceEvent.getCurrentStateValue(event, GETTING_OUTPUT) != null)
            return servletResponseAccess.getOutputStream(thisResponse);
        final OutputStream out = (OutputStream) getOutput(event, thisResponse, false);
        try {
            if (disableOutputVerifiers.isStreamDisabled) {
                if (isDebug)
                    log.log(LogLevel.DEBUG, LOG_CATEGORY,
                            "Skipped verifier for class: " + out.getClass().getName());
                return out;
            } else {
                // See if there is an existing verifier
                String type = getContentType(thisResponse);
                if (shouldCreateVerifier(thisResponse, out, type)) {
                    final Object ret = lookupOutputStream(type, out);
                    return (ret == null) ? out : ret;
                } else {
                    if (isDebug)
                        log.log(LogLevel.DEBUG, LOG_CATEGORY,
                                "Verifier was not created for output: " + out + " with content-type: " + type);
                    return out;
                }
            }
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(e);
            }
            return out;
        }
    }

    /**
     * JSP counterpart of lookupPrintWriter, keyed by the raw JSP writer.
     */
    private Object lookupJspWriter(Object writer, String contentType) {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null)
            return writer;
        final Object prevStream = ServletServiceEvent.getCurrentStateValue(event, writer);
        if (prevStream != null)
            return prevStream;
        else {
            if (isDebug)
                log.log(LogLevel.DEBUG, LOG_CATEGORY,
                        "Creating new JSP verifier for class: " + writer.getClass().getName());
            return newJspWriter(contentType, writer);
        }
    }
    
    /**
     * The content type and the HTTP-response test come from the response held by the JSP context,
     * not from the writer; no debug log is written when no verifier is created.
     */
    private Object getJspWriter(Object out, Object thisJspContext) {
        try {
            if (disableOutputVerifiers.isJspDisabled) {
                if (isDebug)
                    log.log(LogLevel.DEBUG, LOG_CATEGORY,
                            "Skipped verifier for class: " + out.getClass().getName());
                return out;
            } else {
                // See if there is an existing verifier
                final Object thisResponse = jspContextAccess.getResponse(thisJspContext);
                final String type = getContentType(thisResponse);
                if (shouldCreateVerifier(thisResponse, out, type)) {
                    final Object ret = lookupJspWriter(out, type);
                    return (ret == null) ? out : ret;
                } else {
                    return out;
                }
            }
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(e);
            }
            return out;
        }
    }

    /**
     * Both getOut and popBody pass their result through getJspWriter, so the writer restored by
     * popBody is verified, or reused from state, in the same way as the one from getOut.
     */
    Object invokeGetOut(Object thisJspContext) {
        final Object out = jspContextAccess.getOut(thisJspContext);
        return getJspWriter(out, thisJspContext);
    }

    Object invokePopBody(Object thisJspContext) {
        final Object out = jspContextAccess.popBody(thisJspContext);
        return getJspWriter(out, thisJspContext);
    }

    /**
     * Fails fast with a NullPointerException before any rule check or taint lookup runs.
     */
    private static void checkNull(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }
    
    /**
     * With the CSRF rule enabled, the length is not set when the thread state holds an output for
     * this response that the backend does not report as the default servlet. In every other case
     * the call is passed through.
     */
    void setContentLength(Object thisResponse, int len) {
        checkNull(thisResponse);
        if (csrfStpHandle.isRuleEnabled()) {
            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                final Object output = ServletServiceEvent.getCurrentStateValue(event, thisResponse);
                if (output != null) {
                    if (!csrfStpBackend.isDefaultServlet(output))
                        return;
                }
            }
        }
        servletResponseAccess.setContentLength(thisResponse, len);
    }
    
    /**
     * With cookie checks on, the name, value, domain, path and comment are checked in that order.
     * Only tainted parts are validated, and the first validation that returns true drops the
     * cookie. When cookie checks are off, the cookie is added directly.
     */
    void addCookie(Object thisResponse, Object cookie) {
        if (httpRuleService.shouldPerformCRLFInjectionAttackOnCookies()) {
            final String name = cookieAccess.getName(cookie);
            if (taintingService.isTainted(name)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-name", name, name))
                    return;
            }
            
            final String value = cookieAccess.getValue(cookie);
            if (taintingService.isTainted(value)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies(
                        "http-cookie-value", name, value))
                    return;
            }

            final String domain = cookieAccess.getDomain(cookie);
            if (taintingService.isTainted(domain)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies(
                        "http-cookie-domain", name, domain))
                    return;
            }

            final String path = cookieAccess.getPath(cookie);
            if (taintingService.isTainted(path)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies(
                        "http-cookie-path", name, path))
                    return;
            }

            final String comment = cookieAccess.getComment(cookie);
            if (taintingService.isTainted(comment)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies(
                        "http-cookie-comment", name, comment))
                    return;
            }
        }
        servletResponseAccess.addCookie(thisResponse, cookie);
    }
    
    /**
     * Steps in order: CRLF checks on a tainted name, then on a tainted value, then the redirect
     * check and CSRF token for Location, then header-handle deduplication. A null name throws at
     * trim().
     */
    void addHeader(Object thisResponse, String name, String value) {
        checkNull(thisResponse);
        final boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());

        final boolean nameTainted = taintingService.isTainted(name);
        final boolean valueTainted = taintingService.isTainted(value);
        
        if (nameTainted) {
            if (httpRuleService
                    .validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
                return;
            }
        }
        
        if (valueTainted) {
            if (httpRuleService
                    .validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
                return;
            }
        }

        // The Location test trims the name and ignores case, so " location" also counts.
        if (isLocationHeader) {
            if (valueTainted) {
                // Only tainted Location values go through the open-redirect check; returning true
                // drops the header.
                if (redirectHandle.isRuleEnabled()) {
                    if (redirectHandle.isRedirectAttack(thisResponse, value))
                        return;
                }
            }
            // The token rewrite also applies to untainted Location values, and only after the
            // redirect check has passed.
            if (csrfStpHandle.isRuleEnabled())
                // need to adjust redirect to add token
                value = csrfStpHandle.handleHttpRedirect(value);
        }
        
        if (headerHandle.isRuleEnabled()) {
            // When the handle reports a removal for this name, the header is set instead of added,
            // so it ends with one value. Example: with "X-A: 1" present, addHeader("X-A", "2")
            // leaves only "X-A: 2".
            if (headerHandle.removeInjectedHeader(name)) {
                servletResponseAccess.setHeader(thisResponse, name, value);
                return;
            }
        }

        servletResponseAccess.addHeader(thisResponse, name, value);
    }
    
    /**
     * Same checks and order as addHeader.
     */
    void setHeader(Object thisResponse, String name, String value) {
        checkNull(thisResponse);
        final boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());

        final boolean nameTainted = taintingService.isTainted(name);
        final boolean valueTainted = taintingService.isTainted(value);
        
        if (nameTainted) {
            if (httpRuleService
                    .validateCRLFInjectionAttackOnHeaders("response-header-name", name, name))
                return;
        }
        
        if (valueTainted) {
            if (httpRuleService
                    .validateCRLFInjectionAttackOnHeaders("response-header-value", name, value))
                return;
        }

        if (isLocationHeader) {
            if (valueTainted) {
                if (redirectHandle.isRuleEnabled()) {
                    if (redirectHandle.isRedirectAttack(thisResponse, value))
                        return;
                }
            }
            if (csrfStpHandle.isRuleEnabled())
                // need to adjust redirect to add token
                value = csrfStpHandle.handleHttpRedirect(value);
        }

        if (headerHandle.isRuleEnabled()) {
            // The result is ignored here because setHeader already replaces any existing value.
            headerHandle.removeInjectedHeader(name);
        }

        servletResponseAccess.setHeader(thisResponse, name, value);
    }
    
    /**
     * The URL is checked as a Location header value, first for CRLF injection and then for open
     * redirect, and only when tainted; either check returning true means no redirect is sent.
     */
    void sendRedirect(Object thisResponse, String url) throws IOException {
        checkNull(thisResponse);
        final boolean valueTainted = taintingService.isTainted(url);
        
        if (valueTainted) {
            if (httpRuleService
                    .validateCRLFInjectionAttackOnHeaders("response-header-value",
                            LOCATION_HEADER, url))
                return;
        }

        if (valueTainted) {
            if (redirectHandle.isRuleEnabled()) {
                if (redirectHandle.isRedirectAttack(thisResponse, url))
                    return;
            }
        }
        // CSRF rewriting applies whether or not the URL is tainted.
        if (csrfStpHandle.isRuleEnabled()) {
            url = csrfStpHandle.handleHttpRedirect(url);
        }
        
        servletResponseAccess.sendRedirect(thisResponse, url);
    }
}
