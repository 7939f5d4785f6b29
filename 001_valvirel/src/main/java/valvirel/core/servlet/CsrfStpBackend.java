/*
 * Answers token-protection questions from the CsrfStpRuleStorage of the current HTTP rule storage,
 * which is fetched from HttpRuleService on every call so reloaded rules apply at once. When no
 * rule storage exists, each method falls back to a fixed default: no rule, no whitelisted URI,
 * allow the request, protect only POST, validate X-Requested-With, disable single token, and use
 * the token name _X-CSRF-TOKEN. CSRFInjector relies on it to decide where tokens are injected.
 */
package valvirel.core.servlet;

import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;

/**
 * This class is responsible for identifying whether a given URL should be protected by STP.
 */
public class CsrfStpBackend {

    /**
     * Matched by exact class name, so a subclass of this servlet does not count as the default
     * servlet.
     */
    private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
    /**
     * Compared case-insensitively, so a lowercase protocol such as "https" matches.
     */
    private static final String[] SCHEMES_SUPPORTED = {"HTTP", "HTTPS"};

    private final HttpRuleService httpRuleService;

    /**
     * @param httpRuleService_ HttpRuleService
     */
    public CsrfStpBackend(HttpRuleService httpRuleService_) {
        this.httpRuleService = httpRuleService_;
    }

    /**
     * @return boolean
     */
    boolean isRuleEnabled() {
        HttpRuleStorage httpStorage = httpRuleService.getHttpRuleStorage();
        if (httpStorage == null) {
            return false;
        }

        CsrfStpRuleStorage csrfStorage = httpStorage.getCsrfStpStorage();

        // The rule counts as enabled only when the STP storage is not empty.
        return !csrfStorage.isEmpty();
    }

    /**
     * @param scheme_ String
     * @return boolean
     */
    boolean isSchemeSupported(String scheme_) {
        for (String supportedScheme: SCHEMES_SUPPORTED) {
            if (supportedScheme.equalsIgnoreCase(scheme_)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param eventDescription_ String
     * @return boolean
     */
    boolean logAndApplyAction(String eventDescription_) {
        HttpRuleStorage httpStorage = httpRuleService.getHttpRuleStorage();
        if (httpStorage == null) {
            return true;
        }

        CsrfStpRuleStorage csrfStorage = httpStorage.getCsrfStpStorage();
        // With no storage or an empty rule there is nothing to enforce, so the request is allowed
        // without logging.
        if (csrfStorage.isEmpty()) {
            return true;
        }

        csrfStorage.logEvent(eventDescription_);

        // Otherwise the event is always logged, and the rule's isAllowed value decides.
        return csrfStorage.isAllowed();
    }

    /**
     * @param uri_ String
     * @return boolean
     */
    public boolean isURIWhitelisted(String uri_) {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
        if (httpRuleStorage == null) {
            return false;
        }

        return httpRuleStorage.getCsrfStpStorage().isURIExcluded(uri_);
    }

    /**
     * @param methodName_ String
     * @return boolean
     */
    public boolean isRuleEnforcingProtectionForMethod(String methodName_) {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();

        if (httpRuleStorage != null) {
            CsrfStpRuleStorage csrfStpRuleStorage = httpRuleStorage.getCsrfStpStorage();

            // If methods are configured
            if (csrfStpRuleStorage.areMethodsConfigured()) {
                // Configured methods decide on their own here; POST is no longer protected by
                // default.
                return csrfStpRuleStorage.isMethodProtectionEnabled(methodName_);
            }
        }

        // The default when nothing is configured protects only POST, in any case, so "post" gives
        // true and "GET" gives false.
        return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(methodName_);
    }

    /**
     * @return boolean
     */
    public boolean isValidateXRequestedWithHeaderEnabled() {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();

        // The defaults differ between methods: without storage this validation is on, while single
        // token below is off.
        return (httpRuleStorage == null) || httpRuleStorage.getCsrfStpStorage().isValidateXRequestedWithHeaderEnabled();
    }

    /**
     * @return boolean
     */
    public boolean isSingleTokenEnabled() {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();

        return (httpRuleStorage != null) && httpRuleStorage.getCsrfStpStorage().isSingleTokenEnabled();
    }

    /**
     * @return String
     */
    String getRequestCSRFTokenName() {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
        // The fallback name applies only when no rule storage exists; otherwise the rule's
        // configured name is used.
        return (httpRuleStorage != null) ? httpRuleStorage.getCsrfStpStorage().getCSRFTokenName() : "_X-CSRF-TOKEN";
    }

    /**
     * @param servlet_ Object
     * @return boolean
     */
    @SuppressWarnings("javadoc")
	boolean isDefaultServlet(Object servlet_) {
        // Compared by class name
        return servlet_.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET);
    }
}
