/*
 * Intercepts servlet service and filter doFilter calls, plus the HttpServletRequest accessor
 * calls, so that rule-driven checks run before the real target and the values handed back to the
 * application are altered first. processServletRequest opens a per-thread ThreadEvent and, when
 * tracking is on, records request context into it. It then runs the CSRF, header and session
 * actions through the handle objects, calls the real servlet or filter, and closes the event in a
 * finally block. The accessor traps later read that same event, for example the current request
 * URI or the CSRF origin failure flag, so they expect to run inside a request that passed through
 * processServletRequest. Returned values pass through validation by HttpRuleService, sanitization
 * by SanitizationBackend and tainting by Tainter, each gated on its own enabled flag, and request
 * bodies are replaced with proxies remembered per event.
 */
package valvirel.core.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.FilterAccessor;
import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletAccessor;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogLevel;
import valvirel.core.security.io.BufferedReaderProxy;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;
import valvirel.core.security.io.ServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * This class traps execution of the Servlet service and Filter doFilter methods
 * and of the HttpServletRequest accessors, applying validation, sanitization and tainting.
 */
public final class ServletRequestTraps {
  /**
   * Used only by the session ID logging in getSession; the other log calls name their categories
   * directly.
   */
  private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
  private final Log log;
  private final CsrfStpHandle csrfStpHandle;
  private final CSRFOriginsHandle csrfOriginsHandle;
  private final HeaderHandle headerHandle;
  private final SessionHandle sessionHandle;
  private final TaintingService taintingService;
  private final Tainter tainter;
  private final CookieTainter cookieTainter;
  private final InputValidationHandle inputValidationHandle;
  private final HttpRuleService httpRuleService;
  private final DeserialBackend deserialBackend;
  private final SanitizationBackend sanitizationBackend;

  private final ServletInputStreamAccessor servletInputStreamAccessor;
  /**
   * Reloadable flag read on every request; when it is true, setHttpSecurityStates skips the
   * proxy-header capture and the metadata, session ID, address and port recording.
   */
  private final ReloadableValue<Boolean> shouldReduceTaintMetadata;

  /**
   * Class name of ServletInputStream for the configured Servlet API version, resolved once here
   * and passed to every ServletInputStreamProxy built by newInputStream.
   */
  private final ClassName servletInputStreamFqn;

  private final CookieAccessor cookieAccess;
  private final FilterAccessor filterAccess;
  private final HttpSessionAccessor httpSessionAccess;
  private final ServletAccessor servletAccess;
  private final ServletRequestAccessor servletRequestAccess;
  private final ServletResponseAccessor servletResponseAccess;
  private final ServletSecurityController servletSecurityController;
  private final ServletApiVersion servletApiVersion;

  /**
   * Static and volatile, so a single setTrackRequestContext call switches context recording for
   * all instances and threads at once; while false, setHttpSecurityStates returns at its first
   * check.
   */
  private static volatile boolean trackRequestContext = false;

  /**
   * Builds each handle from the shared rule service and the servlet accessors, so the handles and
   * the trap methods below reach requests, responses, cookies and sessions through the same
   * accessor objects.
   */
  public ServletRequestTraps(
      Log log,
      HttpRuleService httpRuleService,
      TaintingService taintingService,
      Tainter tainter,
      CsrfStpBackend csrfStpBackend,
      DeserialBackend deserialBackend,
      SanitizationBackend sanitizationBackend,
      ReloadableValue<String> sessionCookieName,
      ServletAccessors servletAccessors,
      TaintDataFactory taintDataFactory,
      ReloadableValue<Boolean> shouldReduceTaintMetadata,
      ServletApiVersion servletApiVersion) {
    this.log = log;
    this.inputValidationHandle = new InputValidationHandle(httpRuleService, servletAccessors.cookieAccess);
    this.httpRuleService = httpRuleService;
    this.headerHandle = new HeaderHandle(httpRuleService,
        servletAccessors.getServletResponseAccessor());
    this.csrfStpHandle = new CsrfStpHandle(csrfStpBackend, 
        servletAccessors.httpSessionAccess,
        servletAccessors.getServletRequestAccessor(),
        servletAccessors.getServletResponseAccessor());
    this.csrfOriginsHandle = new CSRFOriginsHandle(
        servletAccessors.cookieAccess,
        servletAccessors.getServletRequestAccessor(),
        httpRuleService,
        sessionCookieName);
    this.sessionHandle = new SessionHandle(httpRuleService,
        servletAccessors.httpSessionAccess,
        servletAccessors.getServletRequestAccessor());
    this.cookieTainter = new CookieTainter(taintingService, servletAccessors.cookieAccess, taintDataFactory);
    this.taintingService = taintingService;
    this.tainter = tainter;
    this.deserialBackend = deserialBackend;
    this.sanitizationBackend = sanitizationBackend;

    this.cookieAccess = servletAccessors.cookieAccess;
    this.filterAccess = servletAccessors.getFilterAccessor();
    this.httpSessionAccess = servletAccessors.httpSessionAccess;
    this.servletAccess = servletAccessors.getServletAccessor();
    this.servletRequestAccess = servletAccessors.getServletRequestAccessor();
    this.servletResponseAccess = servletAccessors.getServletResponseAccessor();
    // Receives the rule cause of an UncatchableThrowable escaping the target and applies that
    // rule's action through the response accessor.
    this.servletSecurityController = new ServletSecurityController(servletResponseAccess);
    this.servletInputStreamAccessor = servletAccessors.servletInputStreamAccessor;
    this.servletInputStreamFqn = ServletClassNames.servletInputStreamFqn(servletApiVersion);
    this.shouldReduceTaintMetadata = shouldReduceTaintMetadata;
    this.servletApiVersion = servletApiVersion;
  }

  /**
   * Throws a NullPointerException with no message on a null argument, so a trap fails before any
   * accessor, handle or event is touched.
   */
  private static void checkNull(Object object) {
    if (object == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Entry for Filter.doFilter; passing true makes invokeServletOrFilter forward the chain through
   * the filter accessor instead of calling service.
   */
  public void doFilter(Object thisObj, Object request, Object response,
      Object filterChain) throws Exception, IOException {
    // Objects belonging to a different Servlet API version are rejected here, before any event is
    // started.
    servletApiVersion.throwExceptionOnMismatch(thisObj, request, response);
    processServletRequest(thisObj, request, response, filterChain, true);
  }

  /**
   * Entry for Servlet.service; the null filter chain is never read because the dispatch flag is
   * false.
   */
  public void servletService(Object thisObj, Object request, Object response)
      throws Exception, IOException {
    servletApiVersion.throwExceptionOnMismatch(thisObj, request, response);
    processServletRequest(thisObj, request, response, null, false);
  }

  public static void setTrackRequestContext(boolean trackRequest) {
    trackRequestContext = trackRequest;
  }

  /**
   * Runs the whole per-request sequence: a null check, the security checks for HTTP traffic,
   * dispatch to the real target, and handling of rule-raised throwables. The event is ended on
   * every path.
   */
  private void processServletRequest(Object thisObj, Object request,
      Object response, Object filterChain, boolean doFilterDispatch) throws Exception, IOException {
    checkNull(thisObj);
    // Both checks must hold; for a non-HTTP request or response, the security actions are skipped
    // and proceedWithOriginalRequest stays true, so the target still runs.
    final boolean isHttpServletRequest = servletRequestAccess.isHttpServletRequest(request);
    final boolean isHttpServletResponse = servletResponseAccess.isHttpServletResponse(response);
    // Started before any check, so that the handles and later accessor traps on this thread can
    // record into it; the finally block below ends it even after the early return.
    ThreadEvent threadEvent = ServletServiceEvent.startEvent();
    try {
      boolean proceedWithOriginalRequest = true;
      if (isHttpServletRequest && isHttpServletResponse) {
        log.log(LogLevel.DEBUG, LogCategory.HTTP,
            "Processing request URI: " + servletRequestAccess.getRequestURI(request));
        // A false result means method validation or the CSRF token check rejected the request, and
        // the servlet or filter is never called.
        proceedWithOriginalRequest = isHttpRequestAllowed(request, response, threadEvent);
      }
      if (!proceedWithOriginalRequest) {
        // Don't proceed if the request was rejected by the security actions
        return;
      }
      try {
        invokeServletOrFilter(thisObj, request, response, filterChain, doFilterDispatch);
      } catch (Throwable throwable) {
        // Ordinary exceptions leave through rethrowAsUncheckedException. An UncatchableThrowable
        // is consumed and turned into the action of the rule that raised it, so the container sees
        // a normal return.
        if (!(throwable instanceof UncatchableThrowable)) {
          ThrowableUtils.rethrowAsUncheckedException(throwable);
        } else {
          // Apply the action of the rule that raised the exception
          servletSecurityController.applyAction(threadEvent, ((UncatchableThrowable) throwable).getRuleCause());
        }
      }
    } finally {
      ThreadEvent.endEvent(threadEvent);
    }
  }

  /**
   * Any throwable from context recording or the security actions is passed to the self-test hook
   * and then treated as allowed, so a fault inside the checks lets the request through instead of
   * blocking it.
   */
  private boolean isHttpRequestAllowed(Object request, Object response,
      ThreadEvent threadEvent) throws Exception, IOException {
    // Propagating any context before validation
    try {
      setHttpSecurityStates(threadEvent, request, response);
      // Applies any input validation that needs to be done before invoking the servlet
      return performSecurityActions(threadEvent, request, response);
    } catch (Throwable t) {
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return true;
    }
  }

  /**
   * Selects the target by useFilter: the filter accessor forwards request, response and chain,
   * while the servlet accessor calls service.
   */
  void invokeServletOrFilter(Object thisObj, Object request, Object response,
      Object filterChain, boolean useFilter) throws Exception, IOException {
    if (useFilter) {
      filterAccess.doFilter(thisObj, request, response, filterChain);
    } else {
      servletAccess.service(thisObj, request, response);
    }
  }

  /**
   * Copies request facts into the ThreadEvent for later use by the accessor traps and by event
   * logging. Nothing happens unless trackRequestContext is set.
   */
  protected void setHttpSecurityStates(ThreadEvent threadEvent, Object request,
      Object response) {
    if (!trackRequestContext) {
      return;
    }
    try {
      // Initial attributes are only set while no response has been recorded for this event
      if (ServletServiceEvent.getCurrentServletResponse(threadEvent) == null) {
        ServletServiceEvent.setRequestInitialAttributes(
            threadEvent, new ServletRequestInitialAttributes(
                servletRequestAccess.getMethod(request),
                servletRequestAccess.getRequestURI(request)));
        // Header trace data is collected unless taint metadata is reduced
        if (!shouldReduceTaintMetadata.getValue()) {
          // Collect request header details
          ServletServiceEvent.setRequestHeaderAttributes(
              threadEvent, ServletRequestHeaders.make(
                  servletRequestAccess.getHeader(request, "CF-Connecting-IP"),
                  servletRequestAccess.getHeader(request, "CF-Connecting-IPV6"),
                  servletRequestAccess.getHeadersOrNull(request, "X-Forwarded-For"),
                  servletRequestAccess.getHeader(request, "X-Real-IP")
              ));
        }
      }
      // These run on each call outside the initial-attributes guard, so they always hold the
      // latest request and response passed in for this event.
      ServletServiceEvent.seenHttpServletRequest(threadEvent,
          servletRequestAccess.isHttpServletRequest(request));
      ServletServiceEvent.setCurrentHttpRequestURI(threadEvent,
          servletRequestAccess.getRequestURI(request));
      ServletServiceEvent.setServletResponse(threadEvent, response);
      if (!shouldReduceTaintMetadata.getValue()) {
        // Add metadata attributes
        ServletServiceEvent.setRequestMetadataAttributes(
            threadEvent, new ServletRequestMetadataAttributes(
                servletRequestAccess.getLocalName(request),
                servletRequestAccess.getRemoteUserOrNull(request),
                encodeHttpCookiesToCsv(request),
                servletRequestAccess.getServerName(request)));
        ServletServiceEvent.setHttpSessionID(threadEvent, getHttpSessionId(request));
        ServletServiceEvent.setRequestLocalAddress(threadEvent, servletRequestAccess.getLocalAddr(request));
        // Stored as text, e.g. a local port of 8080 becomes "8080".
        ServletServiceEvent.setRequestLocalPort(threadEvent, Integer.toString(
            servletRequestAccess.getLocalPort(request)));
        ServletServiceEvent.setRequestRemoteIpAddress(threadEvent, servletRequestAccess.getRemoteAddr(request));
      }
    } catch (Throwable t) {
      // Failures are swallowed after the self-test hook, so a failing accessor here never prevents
      // performSecurityActions from running afterwards.
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
    }
  }

  private String encodeHttpCookiesToCsv(Object request) {
    Object[] cookies = servletRequestAccess.getCookies(request);
    return encodeHttpCookiesToCsv(cookies);
  }

  /**
   * Encodes each name=value pair with CefLogUtils and joins them with commas. Null or empty arrays
   * give "" and null entries are skipped; e.g. cookies a=1 and b=2, holding nothing that needs
   * escaping, give "a=1,b=2".
   */
  private String encodeHttpCookiesToCsv(Object[] cookies) {
    if (cookies == null || cookies.length == 0) {
      return "";
    }
    // Sized to the full array length, including any null entries that the loop then skips.
    List<String> encodedCookies = new ArrayList<String>(cookies.length);
    for (Object cookie : cookies) {
      if (cookie == null) {
        continue;
      }
      String unencodedCookieValue = cookieAccess.getName(cookie) + "=" + cookieAccess.getValue(cookie);
      String encodedCookieValue = CefLogUtils.encodeSpecialCharacters(unencodedCookieValue);
      encodedCookies.add(encodedCookieValue);
    }
    return StringUtils.join(encodedCookies, ",");
  }

  /**
   * Passes false so that recording the ID never creates a session; "Unknown" is returned both when
   * no session exists and when the lookup throws.
   */
  private String getHttpSessionId(Object request) {
    try {
      Object session = servletRequestAccess.getSessionOrNull(request, false);
      if (session == null) {
        return "Unknown";
      }
      return httpSessionAccess.getId(session);
    } catch (Throwable t) {
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return "Unknown";
    }
  }

  /**
   * Runs the request-level actions in a fixed order: method check, CSRF token check, origin check,
   * response headers, session regeneration. Only the first two can reject. With a null event, only
   * session regeneration runs.
   */
  private boolean performSecurityActions(ThreadEvent threadEvent, Object request, Object response) {
    if (threadEvent != null) {
      String method;
      // With input validation on, the method goes through getMethod and so through validateMethod,
      // and a null or empty result rejects the request; otherwise the raw method is read just for
      // the origin check.
      if (httpRuleService.isInputValidationEnabled()) {
        method = getMethod(request);
        if (StringUtils.isNullOrEmpty(method)) {
          return false;
        }
      } else {
        method = servletRequestAccess.getMethod(request);
      }
      // A failed synchronizer-token check rejects the request before the origin check or response
      // headers are reached.
      if (!csrfStpHandle.validateAndSetCSRFTokens(request, response)) {
        return false;
      }
      // The CSRF origin is checked on every HTTP request, whatever its method
      if (!csrfOriginsHandle.hasValidOrigin(request, method)) {
        // An origin failure does not reject the request. It flags the event, which getHeader and
        // getHeaders read to hide cookie headers; the parameter and cookie traps consult
        // csrfOriginsHandle instead.
        ServletServiceEvent.csrfOriginValidationFailed(threadEvent);
      }
      headerHandle.setHttpResponseHeaders(response, threadEvent);
    }
    // Sits outside the event check, so it runs for every request that was not rejected above, even
    // when no event exists.
    sessionHandle.regenerateSessionID(request);
    return true;
  }

  /**
   * Runs origin check, rule validation, sanitization and then tainting. validateParameter is
   * called here whether or not input validation is enabled, and a null value is still handed to
   * the tainter.
   */
  public String getParameter(Object request, String paramName) {
    checkNull(request);
    if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
      return null;
    }
    String parameter = servletRequestAccess.getParameterOrNull(request, paramName);
    parameter = httpRuleService.validateParameter(paramName, parameter);
    if (sanitizationBackend.isSanitizationEnabled()) {
      final LoggingDetails loggingDetails = LoggingDetails.requestParameter(paramName);
      // Reads the URI recorded in the current event by setHttpSecurityStates and passes it to
      // logAndSanitize with the parameter name.
      final String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
      if (sanitizationBackend.logAndSanitize(parameter, loggingDetails, requestURI) == SanitizerResult.ATTACK) {
        // Do not return the (potential) attack string
        return null;
      }
    }
    return tainter.taint(parameter);
  }

  /**
   * Returns either the container's map, when it is null or empty or when all three features are
   * off, or a new unmodifiable map holding only the entries that passed validation and
   * sanitization.
   */
  public Object getParameterMap(Object request) {
    checkNull(request);
    if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
      return Collections.emptyMap();
    }
    Object parameterMap = servletRequestAccess.getParameterMap(request);
    // Null and empty maps are returned as they are, with no copy.
    if (parameterMap == null || MapAccess.get().isEmpty(parameterMap)) {
      return parameterMap;
    }

    // Create an updatable map for our taint and validated values
    boolean isTainting = taintingService.isTaintingEnabled();
    boolean isRuntimeInputValidationEnabled = httpRuleService.isInputValidationEnabled();
    boolean isSanitizationEnabled = sanitizationBackend.isSanitizationEnabled();
    if (!isTainting && !isRuntimeInputValidationEnabled && !isSanitizationEnabled ) {
      return parameterMap;
    }
    // Map, iterator and entry operations all go through the access helpers rather than direct
    // java.util calls on the container's map.
    Object newParameterMap = MapAccess.get().newHashMap(MapAccess.get().size(parameterMap));

    Object it = MapAccess.get().entrySetIterator(parameterMap);
    while(IteratorAccess.get().hasNext(it)) {
      Object entry = IteratorAccess.get().next(it);
      Object key = MapEntryAccess.get().getKey(entry);
      Object val = MapEntryAccess.get().getValue(entry);
      if (key instanceof String && val instanceof String[]) {
        String paramName = (String)key;
        String[] parameters = (String[])val;

        // Validate first otherwise skip setting parameter in new map
        if (isRuntimeInputValidationEnabled) {
          // A null validation result drops the name from the new map; e.g. {id=[1], q=[x]} with q
          // rejected comes back as {id=[1]}.
          parameters = httpRuleService.validateParameter(paramName, parameters);
          if (parameters == null) {
            continue;
          }
        }

        if (sanitizationBackend.isSanitizationEnabled()) {
          final LoggingDetails loggingDetails = LoggingDetails.requestParameterMap(paramName);
          final String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
          // An ATTACK verdict drops the entry for this name as a whole, not only the offending
          // value.
          if (sanitizationBackend.logAndSanitize(parameters, loggingDetails, requestURI) == SanitizerResult.ATTACK) {
            // Do not add the (potential) attack string to the map
            continue;
          }
        }

        if (isTainting) {
          parameters = tainter.taint(parameters);
        }
        MapAccess.get().put(newParameterMap, paramName, parameters);
      } else {
        log.log(LogLevel.DEBUG, LogCategory.SERVLET,
            "Unknown type in getParameterMap(). Map element was not validated nor tainted.");
        MapAccess.get().put(newParameterMap, key, val);
      }
    }
    // Return the unmodifiable map
    return CollectionsAccess.get().unmodifiableMap(newParameterMap);
  }

  /**
   * Null and empty arrays return early. Validation and tainting each run only when enabled, and an
   * ATTACK verdict returns null for every value of the name.
   */
  public String[] getParameterValues(Object request, String paramName) {
    checkNull(request);
    if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
      return null;
    }
    String[] values = servletRequestAccess.getParameterValues(request, paramName);
    if (values == null || values.length == 0) {
      return values;
    }
    if (httpRuleService.isInputValidationEnabled()) {
      values = httpRuleService.validateParameter(paramName, values);
    }
    if (sanitizationBackend.isSanitizationEnabled()) {
      final LoggingDetails loggingDetails = LoggingDetails.requestParameterValues(paramName);
      final String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
      if (sanitizationBackend.logAndSanitize(values, loggingDetails, requestURI) == SanitizerResult.ATTACK) {
        // Do not return the (potential) attack string
        return null;
      }
    }
    if (taintingService.isTaintingEnabled()) {
      values = tainter.taint(values);
    }
    return values;
  }

  /**
   * Returns an empty enumeration on origin failure, and the container's enumeration when it is
   * empty or when both tainting and validation are off; otherwise it returns a new enumeration
   * over a filtered, tainted copy.
   */
  public Enumeration<String> getParameterNames(Object request) {
    checkNull(request);
    if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
      return CollectionsAccess.get().emptyEnumeration();
    }
    Enumeration<String> enumParamNames = servletRequestAccess.getParameterNames(request);
    if (enumParamNames == null || !enumParamNames.hasMoreElements()) {
      return enumParamNames;
    }

    boolean isTaintingEnabled = taintingService.isTaintingEnabled();
    boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
    if (!isTaintingEnabled && !isInputValidationEnabled) {
        return enumParamNames;
    }

    List<String> taintedParamNames;
    // With validation on, a name is kept only if getParameter for it returns non-null. Each name
    // therefore passes through the full getParameter path, and a rejected or attack-flagged
    // parameter drops out of the names as well.
    if (isInputValidationEnabled) {
      taintedParamNames = new ArrayList<String>() {
        @Override
        public boolean add(String paramName) {
          if (getParameter(request, paramName) != null) {
            return super.add(tainter.taint(paramName));
          } else {
            return false;
          }
        }
      };
    } else {
      // Taints every name on add, with no filtering.
      taintedParamNames = new TaintedArrayList(tainter);
    }


    // Draining the enumeration leaves the container's original exhausted; callers receive a
    // snapshot built from the list.
    while (enumParamNames.hasMoreElements()) {
      taintedParamNames.add(enumParamNames.nextElement());
    }
    return CollectionsAccess.get().enumerationFromArray(taintedParamNames.toArray());
  }

  /**
   * Only the single-argument add is overridden, so only elements added one at a time, as the loops
   * in this class do, get tainted.
   */
  static final class TaintedArrayList extends ArrayList<String> {
    private final Tainter tainter;
    public TaintedArrayList(Tainter tainter) {
        this.tainter = tainter;
    }

    @Override
    public boolean add(String paramName) {
        return super.add(tainter.taint(paramName));
    }
  }
 
  /**
   * The event maps the container's reader to its proxy, so repeated calls during one request
   * return the same proxy; on a first call, newBufferedReader decides whether a proxy is needed at
   * all.
   */
  public Object getReader(Object request) {
    BufferedReader reader = (BufferedReader)servletRequestAccess.getReader(request);
    Object existingState = ServletServiceEvent.getCurrentStateValue(ServletServiceEvent.getCurrentEvent(), reader);
    if (existingState != null) {
      // Return the existing state
      return existingState;
    }
    return newBufferedReader(reader);
  }

  /**
   * Without a current event, the raw stream is returned unwrapped. When sanitization is on, URI,
   * address and port are refreshed in the event, where the sanitizer reads them, before the proxy
   * lookup.
   */
  public Object getInputStream(Object request) {
    InputStream inputStream = (InputStream)servletRequestAccess.getInputStream(request);
    ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
    if (currentEvent == null) {
      return inputStream;
    }
    if (sanitizationBackend.isSanitizationEnabled()) { 
      ServletServiceEvent.setCurrentHttpRequestURI(currentEvent, servletRequestAccess.getRequestURI(request));
      ServletServiceEvent.setRequestLocalAddress(currentEvent, servletRequestAccess.getLocalAddr(request));
      ServletServiceEvent.setRequestLocalPort(currentEvent, String.valueOf(servletRequestAccess.getLocalPort(request)));
      ServletServiceEvent.setRequestRemoteIpAddress(currentEvent, servletRequestAccess.getRemoteAddr(request));
    }
    inputStream = (InputStream)servletRequestAccess.getInputStream(request);
    // A stream already wrapped during this event yields its stored proxy, so reads by different
    // callers share one proxy.
    Object existingState = ServletServiceEvent.getCurrentStateValue(currentEvent, inputStream);
    if (existingState != null) {
      // Return the existing state
      return existingState;
    }
    return newInputStream(inputStream);
  }

  /**
   * A null session is returned as is. Otherwise CSRF tokens are bound when the rule is enabled,
   * and a newly created session's ID replaces what setHttpSecurityStates recorded; failures in
   * either step are only logged, and the session is still returned.
   */
  public Object getSession(Object request, boolean create) {
    checkNull(request);
    Object httpSession = servletRequestAccess.getSessionOrNull(request, create);
    // Bind CSRF_TOKENS to the HttpSession
    if (httpSession == null) {
      return null;
    }
    try {
      if (csrfStpHandle.isRuleEnabled()) {
        csrfStpHandle.bindCSRFTokensToSession(httpSession);
      }
    } catch (Throwable throwable) {
      log.log(LogLevel.DEBUG, LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
      log.log(LogLevel.DEBUG, LogCategory.CSRF_STP, throwable);
    }
    try {
      if (httpSessionAccess.isNew(httpSession)) {
        ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
        if (threadEvent != null) {
          ServletServiceEvent.setHttpSessionID(threadEvent, httpSessionAccess.getId(httpSession));
        }
      }
    } catch (Throwable t) {
      log.log(LogLevel.DEBUG, LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
      log.log(LogLevel.DEBUG, LOG_CATEGORY, t);
    }
    return httpSession;
  }

  public Object getSession(Object request) {
    // Same as getSession(request, true)
    return getSession(request, true);
  }

  /**
   * Returns whatever validateMethod yields; performSecurityActions treats a null or empty result
   * as a rejection of the whole request.
   */
  public String getMethod(Object request) {
    checkNull(request);
    String method = servletRequestAccess.getMethod(request);
    return httpRuleService.validateMethod(method);
  }

  /**
   * Lowercases the name and matches by substring, so "Cookie", "Set-Cookie" and "X-Cookie-Info"
   * all count as cookie headers.
   */
  private static boolean isCookieHeader(String headerName) {
    return headerName.toLowerCase().contains("cookie");
  }

  /**
   * Cookie-like headers return null when the current event carries an origin failure; every other
   * header is validated, and the result, possibly null, is tainted.
   */
  public String getHeader(Object request, String headerName) {
    checkNull(request);
    String headerValue = servletRequestAccess.getHeader(request, headerName);
    if (isCookieHeader(headerName) && ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
      return null;
    }
    headerValue = httpRuleService.validateRequestHeader(headerName, headerValue);
    return tainter.taint(headerValue);
  }

  /**
   * Null or empty enumerations return early. Cookie-like headers come back empty on origin
   * failure; otherwise the values are validated and tainted into a snapshot, or the original
   * enumeration is returned when both features are off.
   */
  public Enumeration<String> getHeaders(Object request, String headerName) {
    checkNull(request);
    Enumeration<String> enumHeaders = servletRequestAccess.getHeadersOrNull(request, headerName);
    if (enumHeaders == null || !enumHeaders.hasMoreElements()) {
      return enumHeaders;
    }
    try {
      boolean isCookieHeader = isCookieHeader(headerName);
      if (isCookieHeader && ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
        return CollectionsAccess.get().emptyEnumeration();
      }
      boolean isTaintingEnabled = taintingService.isTaintingEnabled();
      boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
      if (!isTaintingEnabled && !isInputValidationEnabled) {
          return enumHeaders;
      }

      List<String> taintedValues;
      // Cookie headers are checked by getValidatedCookieHeader and other headers by
      // validateRequestHeader; in both cases a null result drops that value from the list.
      if (isInputValidationEnabled) {
        if (!isCookieHeader) {
          taintedValues = new ArrayList<String>() {
            @Override
            public boolean add(String headerValue) {
              headerValue = httpRuleService.validateRequestHeader(headerName, headerValue);
              if (headerValue != null) {
                  return super.add(tainter.taint(headerValue));
              } else {
                  return false;
              }
            }
          };
        } else {
          taintedValues = new ArrayList<String>() {
            @Override
            public boolean add(String headerValue) {
              headerValue = httpRuleService.getValidatedCookieHeader(headerValue);
              if (headerValue != null) {
                  return super.add(tainter.taint(headerValue));
              } else {
                  return false;
              }
            }
          };
        }
      } else { 
        taintedValues = new TaintedArrayList(tainter);
      }

      while (enumHeaders.hasMoreElements()) {
        String next = enumHeaders.nextElement();
        taintedValues.add(next);
      }
      return CollectionsAccess.get().enumerationFromArray(taintedValues.toArray());
    } catch(Throwable t) {
      // In case of an exception during the header tainting/validation, we will just return the non-tainted 
      // header values
      log.log(LogLevel.DEBUG, LogCategory.SERVLET, t);
      // Falls back to the container's enumeration when validation or tainting throws, logging the
      // cause at DEBUG.
      return enumHeaders;
    }
  }
  
  /**
   * With validation on, a name is kept only if getHeader returns non-null for it, so rejected
   * headers and, on origin failure, cookie headers also vanish from the names.
   */
  public Enumeration<String> getHeaderNames(Object request) {
    checkNull(request);
    Enumeration<String> enumHeaderNames = servletRequestAccess.getHeaderNamesOrNull(request);
    if (enumHeaderNames == null || !enumHeaderNames.hasMoreElements()) {
      return enumHeaderNames;
    }
    boolean isTaintingEnabled = taintingService.isTaintingEnabled();
    boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
    if (!isTaintingEnabled && !isInputValidationEnabled) {
        return enumHeaderNames;
    }

    List<String> taintedHeaderNames;
    if (isInputValidationEnabled) {
      taintedHeaderNames = new ArrayList<String>() {
        @Override
        public boolean add(String headerName) {
          if (getHeader(request, headerName) != null) {
            return super.add(tainter.taint(headerName));
          } else {
            return false;
          }
        }
      };
    } else {
      taintedHeaderNames = new TaintedArrayList(tainter);
    }

    while (enumHeaderNames.hasMoreElements()) {
      String next = enumHeaderNames.nextElement();
      // Null names are skipped before add, so neither the tainter nor getHeader ever receives one.
      if (next != null) {
        taintedHeaderNames.add(next);
      }
    }
    return CollectionsAccess.get().enumerationFromArray(taintedHeaderNames.toArray());
  }

  /**
   * Path info is tainted with no rule validation, and a null value is passed to the tainter
   * unchanged.
   */
  public String getPathInfo(Object request) {
    checkNull(request);
    String pathInfo = servletRequestAccess.getPathInfoOrNull(request);
    return tainter.taint(pathInfo);
  }

  public String getPathTranslated(Object request) {
    checkNull(request);
    String pathTranslated = servletRequestAccess.getPathTranslatedOrNull(request);
    return tainter.taint(pathTranslated);
  }

  /**
   * The query string is validated only when it is non-null and input validation is on; tainting is
   * applied either way.
   */
  public String getQueryString(Object request) {
    checkNull(request);
    String queryString = servletRequestAccess.getQueryStringOrNull(request);
    if (queryString != null && httpRuleService.isInputValidationEnabled()) {
      queryString = inputValidationHandle.getValidatedQueryString(queryString);
    }
    return tainter.taint(queryString);
  }

  public String getRequestURI(Object request) {
    checkNull(request);
    String requestUri = servletRequestAccess.getRequestURI(request);
    return tainter.taint(requestUri);
  }

  /**
   * Tainted as a StringBuffer, so the caller receives the tainter's result for that type rather
   * than a String.
   */
  public StringBuffer getRequestURL(Object request) {
    checkNull(request);
    StringBuffer requestUrl = servletRequestAccess.getRequestURL(request);
    return tainter.taint(requestUrl);
  }

  public String getServletPath(Object request) {
    checkNull(request);
    String servletPath = servletRequestAccess.getServletPath(request);
    return tainter.taint(servletPath);
  }

  /**
   * Origin failure returns null, which looks the same to the caller as a request with no cookies.
   * Validation may replace the array, and taintCookies returns nothing, so the array it receives
   * is the one returned.
   */
  public Object[] getCookies(Object request) {
    checkNull(request);
    if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
      return null;
    }
    Object[] cookies = servletRequestAccess.getCookies(request);
    if (cookies == null) {
      return null;
    }
    if (httpRuleService.isInputValidationEnabled()) {
      cookies = inputValidationHandle.getValidatedCookies(cookies);
    }
    cookieTainter.taintCookies(cookies);
    return cookies;
  }

  /**
   * A proxy is built only when external XML checks or sanitization are on; if construction throws,
   * the raw stream is returned. A successful proxy is stored against the raw stream so that
   * getInputStream can find it again.
   */
  private Object newInputStream(InputStream inputStream) {
    if (!deserialBackend.isExternalXmlEnabled() &&
        !sanitizationBackend.isSanitizationEnabled()) {
      return inputStream;
    }
    final InputStreamProxy ciss;
    try {
      ciss = new ServletInputStreamProxy(inputStream, deserialBackend,
          sanitizationBackend, servletInputStreamAccessor, servletInputStreamFqn);
    } catch (Throwable t) {
      // If the proxy cannot be created, fall back to the original InputStream
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return inputStream;
    }
    Object proxy = ciss.getImpl();
    ServletServiceEvent.setCurrentState(inputStream, proxy);
    return proxy;
  }

  /**
   * Same flow as newInputStream for the reader. BufferedReaderProxy takes no accessor or class
   * name, and the stored proxy is what getReader later returns.
   */
  private Object newBufferedReader(BufferedReader reader) {
    if (!deserialBackend.isExternalXmlEnabled() &&
        !sanitizationBackend.isSanitizationEnabled()) {
      return reader;
    }
    final ReaderProxy cbr;
    try {
      cbr = new BufferedReaderProxy(reader, deserialBackend,
          sanitizationBackend);
    } catch (Throwable t) {
      // If the proxy cannot be created, fall back to the original Reader
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return reader;
    }
    Object proxy = cbr.getImpl();
    ServletServiceEvent.setCurrentState(reader, proxy);
    return proxy;
  }
}
