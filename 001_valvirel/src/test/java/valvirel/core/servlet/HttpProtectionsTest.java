package valvirel.core.servlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrRule;
import renlera.api.http.ArmrHttp;
import renlera.api.sanitization.ArmrSanitization;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;
import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.logging.NoopLog;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.xss.XssBackend;
import valvirel.core.xss.XssException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each protection of the http and sanitization rules, with its rule read from ARMR text, through the backend or
 * handle that RaspInitialization wires for it. Taint is kept per string instance by a tainting service double.
 */
class HttpProtectionsTest {

    private static final TaintData HTTP_TAINT =
            new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);

    private final Events events = new Events();
    private final RuleBackendFixture.Taints taints = new RuleBackendFixture.Taints();
    private final ServletAccessors accessors = new ServletAccessors(ServletApiVersion.JAKARTA_SERVLET_5);
    private final ThreadEvent event = ServletServiceEvent.startEvent();

    @AfterEach
    void endEvent() {
        event.endEvent();
    }

    @Test
    void xssVerifierFindsTaintedScriptAndPassesTheLiteral() throws Exception {
        final XssBackend protect = new XssBackend(false, http(rule("xss(policy: strict)", "protect(severity: 8)")), taints);
        final String page = "<p><script>alert(1)</script></p>";
        final TaintData[] taint = new TaintData[page.length()];
        Arrays.fill(taint, 3, 28, HTTP_TAINT);

        final XssException blocked = assertThrows(XssException.class,
                () -> protect.verify("/app/page", lex(protect, page, taint), page, 0, page.length()));
        assertTrue(blocked.getResult().isSyntaxMutation());
        assertEquals(1, events.executed.size());
        assertSame(Result.PASS, protect.verify("/app/page", lex(protect, page, null), page, 0, page.length()));

        final XssBackend detect = new XssBackend(false, http(rule("xss(policy: strict)", "detect(severity: 8)")), taints);
        final XssException reported = assertThrows(XssException.class,
                () -> detect.verify("/app/page", lex(detect, page, taint), page, 0, page.length()));
        assertFalse(reported.getResult().isSyntaxMutation());
        assertEquals(1, events.executed.size());
    }

    @Test
    void csrfTokenIssuedToTheSessionIsRequiredOnPost() throws Exception {
        final HttpRuleBackend http = http(rule("csrf(synchronized-tokens)", "protect(severity: 7)"));
        final CsrfStpHandle handle = new CsrfStpHandle(new CsrfStpBackend(http), accessors.httpSessionAccess,
                accessors.getServletRequestAccessor(), accessors.getServletResponseAccessor());
        final Map<String, Object> attributes = new HashMap<>();
        final HttpSession session = proxy(HttpSession.class, (name, args) -> {
            switch (name) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                default: return false; // isNew
            }
        });
        handle.bindCSRFTokensToSession(session);
        final String token = (String) attributes.get(CSRFHttpMethod.POST.tokenKey());

        final Response refused = new Response();
        assertFalse(handle.validateAndSetCSRFTokens(post(session, "forged"), refused.proxy()));
        assertEquals(List.of("sendError 403"), refused.calls);
        assertEquals(1, events.executed.size());

        final Response passed = new Response();
        assertTrue(handle.validateAndSetCSRFTokens(post(session, token), passed.proxy()));
        assertTrue(passed.calls.isEmpty());

        http.getHttpRuleStorage().deactivate();
        assertTrue(http.getHttpRuleStorage().getCsrfStpStorage().isEmpty());
    }

    @Test
    void headerRulePutsItsHeaderOnTheResponsesOfItsPath() throws Exception {
        final HeaderHandle handle = new HeaderHandle(
                http(rule("set-headers()", "protect(http-response: set-header, X-Frame-Options: \"DENY\")")),
                accessors.getServletResponseAccessor());

        final Response onPath = new Response();
        ServletServiceEvent.setCurrentHttpRequestURI(event, "/app/page");
        handle.setHttpResponseHeaders(onPath.proxy(), event);
        assertEquals(List.of("setHeader X-Frame-Options: DENY"), onPath.calls);
        assertTrue(handle.removeInjectedHeader("x-frame-options"));

        final Response offPath = new Response();
        ServletServiceEvent.setCurrentHttpRequestURI(event, "/other");
        handle.setHttpResponseHeaders(offPath.proxy(), event);
        assertTrue(offPath.calls.isEmpty());
    }

    @Test
    void redirectFromTaintedInputToAnotherDomainIsRefused() throws Exception {
        final RedirectBackend redirect = new RedirectBackend(http(
                rule("open-redirect()", "protect(severity: 5)")
                        + rule("open-redirect(hosts: [\"partner.example\"])", "allow()")),
                taints, new NaiveTaintDataOperations(1000));

        assertTrue(redirect.isRedirectAttack(taints.taint("http://evil.example/x", TaintSource.HTTP_SERVLET), "10.1.1.1", "app", "shop.example"));
        assertEquals(1, events.executed.size());
        assertFalse(redirect.isRedirectAttack(taints.taint("http://partner.example/x", TaintSource.HTTP_SERVLET), "10.1.1.1", "app", "shop.example"));
        assertFalse(redirect.isRedirectAttack("http://evil.example/x", "10.1.1.1", "app", "shop.example"));
        assertFalse(redirect.isRedirectAttack(taints.taint("https://shop.example/cart", TaintSource.HTTP_SERVLET), "10.1.1.1", "app", "shop.example"));
    }

    @Test
    void responseHeaderInjectionTypesAreCaughtByTheirOwnRules() throws Exception {
        final HttpRuleBackend http = http(rule("response-header-injection(headers)", "protect(severity: 6)")
                + rule("response-header-injection(cookies)", "detect(severity: 6)"));
        ServletServiceEvent.setCurrentHttpRequestURI(event, "/app/page");
        final String injected = taints.taint("en\r\nSet-Cookie: admin=1", TaintSource.HTTP_SERVLET);
        final TaintData[] languageOnly = new TaintData[12];
        languageOnly[0] = languageOnly[1] = HTTP_TAINT;

        assertTrue(http.validateCRLFInjectionAttackOnHeaders("setHeader", "Content-Language", injected));
        assertFalse(http.validateCRLFInjectionAttackOnHeaders("setHeader", "Content-Language",
                taints.newTaintedString("en\r\nX: fixed", languageOnly)));
        assertFalse(http.validateCRLFInjectionAttackOnCookies("addCookie", "lang", injected));
        assertEquals(2, events.executed.size());
        assertTrue(http.shouldPerformCRLFInjectionAttackOnCookies());
    }

    @Test
    void parameterFailingInputValidationIsRefusedByTheRuleAction() throws Exception {
        final HttpRuleBackend http = http(
                rule("input-validation(parameters, targets: [\"id\"], matchers: [integer])", "protect(severity: 4)")
                        + "  http(\"only get and post\"):\n    input-validation(method, matchers: [get, post])\n"
                        + "    detect(severity: 2)\n  endhttp\n");
        ServletServiceEvent.setCurrentHttpRequestURI(event, "/app/page");

        assertTrue(http.isInputValidationEnabled());
        assertEquals("42", http.validateParameter("id", "42"));
        assertNull(http.validateParameter("id", "42 or 1=1"));
        assertNull(http.validateParameter("id", new String[] {"1", "x"}));
        assertEquals("x", http.validateParameter("name", "x"));
        assertEquals("DELETE", http.validateMethod("DELETE"));
        assertEquals("lang=en; consent", http.getValidatedCookieHeader("lang=en; consent"));
        assertEquals(3, events.executed.size());

        http.getHttpRuleStorage().deactivate();
        assertFalse(http.isInputValidationEnabled());
        assertEquals("42 or 1=1", http.validateParameter("id", "42 or 1=1"));
    }

    @Test
    void sanitizationRuleRefusesMarkupInTheParametersOfItsPaths() throws Exception {
        final SanitizationBackend sanitization = new SanitizationBackend(services());
        assertTrue(sanitization.applyRules(read("  sanitization(\"Sanitize html\"):\n    request(paths: [\"/forum/*\"])\n"
                + "    undetermined(safe: true, log: true)\n    ignore(attribute: [\"id\"], payload: [\"<b>\"])\n    protect(severity: 4)\n  endsanitization\n",
                ArmrSanitization.class)));
        final LoggingDetails comment = LoggingDetails.requestParameter("comment");

        assertEquals(SanitizerResult.ATTACK, sanitization.logAndSanitize(
                new String[] {"fine", "<img src=x onerror=alert(1)>"}, comment, "/forum/post"));
        assertEquals(1, events.executed.size());
        assertEquals(SanitizerResult.SAFE, sanitization.logAndSanitize("a plain comment", comment, "/forum/post"));
        assertEquals(SanitizerResult.SAFE, sanitization.logAndSanitize("<b>", comment, "/forum/post"));
        assertEquals(SanitizerResult.SAFE, sanitization.logAndSanitize("<script>", comment, "/blog/post"));
        assertEquals(1, events.executed.size());
        assertEquals(SanitizerResult.SAFE, sanitization.logAndSanitize("&lt;script&gt;", comment, "/forum/post"));
        assertEquals(2, events.executed.size());
    }

    // ---- the rules, read from ARMR text

    private static String rule(final String feature, final String action) {
        return "  http(\"" + feature.replace('"', '\'') + "\"):\n    request(paths: [\"/app/*\"])\n    " + feature
                + "\n    input(http)\n    " + action + "\n  endhttp\n";
    }

    private HttpRuleBackend http(final String rules) throws Exception {
        final HttpRuleBackend backend = new HttpRuleBackend(services(), taints, taints);
        assertTrue(backend.applyRules(read(rules, ArmrHttp.class)));
        assertTrue(backend.getHttpRuleStorage().activate());
        events.executed.clear();
        return backend;
    }

    private ArmrRuleServices services() {
        return new ArmrRuleServices(events, new ArmrRuleLimiterFactory(0, 0, events));
    }

    private static <R extends ArmrRule> List<R> read(final String rules, final Class<R> type) throws Exception {
        final List<R> read = ArmrText.rules(type, rules);
        assertFalse(read.isEmpty(), "no rule read from\n" + rules);
        return read;
    }

    // ---- the servlet objects

    private static Result lex(final XssBackend xss, final String page, final TaintData[] taint) {
        return HtmlDocumentLexer.createHtmlDocumentLexer(NoopLog.NOOP, null, "/app/page", TaintSource.DEFAULT_SOURCES,
                xss, StringDataWrapperFactory.makeFactory(false)).lex(page, 0, page.length(), taint);
    }

    private static HttpServletRequest post(final HttpSession session, final String token) {
        return proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getSession": return session;
                case "getMethod": return "POST";
                case "getContentType": return "application/x-www-form-urlencoded";
                case "getRequestURI": return "/app/transfer";
                case "getRequestURL": return new StringBuffer("http://shop.example/app/transfer");
                case "getParameter": return CsrfStpRuleStorage.DEFAULT_CSRF_TOKEN_NAME.equals(args[0]) ? token : null;
                default: return null;
            }
        });
    }

    private static final class Response {
        final List<String> calls = new ArrayList<>();

        HttpServletResponse proxy() {
            return HttpProtectionsTest.proxy(HttpServletResponse.class, (name, args) -> {
                calls.add(name + " " + args[0] + (args.length > 1 && name.equals("setHeader") ? ": " + args[1] : ""));
                return null;
            });
        }
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return type.cast(Proxy.newProxyInstance(HttpProtectionsTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
    }

    // ---- the double of the event service

    private static final class Events extends ArmrRuleEventService {
        final List<ArmrRuleEvent> executed = new ArrayList<>();

        @Override
        public void processEvent(final ArmrRuleEvent ruleEvent, final boolean critical) {
            if (ruleEvent.getEventType() == CefEventType.EXECUTE_RULE) {
                executed.add(ruleEvent);
            }
        }
    }
}
