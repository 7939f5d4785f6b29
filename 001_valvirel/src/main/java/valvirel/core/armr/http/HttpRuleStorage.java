/*
 * Sorts HTTP security rules by feature into per-feature sub-storages, keeps the set of rules that
 * some sub-storage accepted, and answers per-request checks such as input validation, CSRF URI
 * selection and CRLF injection in response headers or cookies. Rules are fed in through addRule.
 * Then activate commits or activates some sub-storages and emits a link event for each tracked
 * rule. Later, deactivate empties every sub-storage, emits unlink and unload events for each
 * tracked rule and marks the storage empty again. Equality and hashing depend only on the tracked
 * rule set.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.http.validation.HttpInputValidationStorage;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

/**
 * Http storage
 */
public final class HttpRuleStorage implements 
	ArmrStorage<ArmrHttp>, ComplexStorage {

    /**
     * Receives SESSION_FIXATION rules; it is built with a duplicate-rule message, and
     * hasAuthenticateSessionRule reports whether it holds anything.
     */
    private final ArmrSingleRuleStorage<ArmrHttp> authenticateStorage;
    private final CsrfRuleStorage csrfStorage;
    private final CsrfStpRuleStorage csrfStpStorage;
    private final HttpInputValidationStorage inputValidationStorage;
    private final OpenRedirectStorage openRedirectStorage;
    private final HttpInjectionStorage headersInjectionStorage;
    private final HttpInjectionStorage cookiesInjectionStorage;
    private final HttpXssStorage xssStorage;
    private final HeaderRuleStorage headerRuleStorage;
    /**
     * Rules that some sub-storage accepted; it drives the link, unlink and unload events, equals
     * and hashCode, and a rule equal to one already present is recorded once.
     */
    private final Set<ArmrHttp> rulesInStorage;
    /**
     * Used only for CRLF injection events; each limited sub-storage gets its own limiter from the
     * factory, so their counts are kept apart.
     */
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintInformationService taintInformationService;
    /**
     * Set false by the first accepted rule and back to true only by deactivate; it is not
     * recomputed from the sub-storages.
     */
    private boolean isEmpty;

    /**
     * Every limited sub-storage calls newRuleLimiter separately. The two injection storages and
     * the single-rule storage get no limiter.
     */
    HttpRuleStorage(
            ArmrRuleLimiterFactory rulesLimiterFactory, 
            ArmrRuleEventService ruleEventService,
            TaintSwitch taintSwitch, 
            TaintInformationService taintInformationService) {
		
        this.ruleLimiter = rulesLimiterFactory.newRuleLimiter();
        this.ruleEventService = ruleEventService;
        this.taintInformationService = taintInformationService;

        authenticateStorage = new ArmrSingleRuleStorage<ArmrHttp>(
                ruleEventService,
                "Rule duplicate, only one http-session rule is allowed");
        csrfStorage = new CsrfRuleStorage(
                rulesLimiterFactory.newRuleLimiter(), 
                ruleEventService);
        csrfStpStorage = new CsrfStpRuleStorage(
        		rulesLimiterFactory.newRuleLimiter(), 
        		ruleEventService);
        inputValidationStorage = new HttpInputValidationStorage(rulesLimiterFactory.newRuleLimiter(), ruleEventService);
        openRedirectStorage = new OpenRedirectStorage(
                rulesLimiterFactory.newRuleLimiter(), 
                ruleEventService, 
                taintSwitch);
        headersInjectionStorage = new HttpInjectionStorage(ruleEventService);
        cookiesInjectionStorage = new HttpInjectionStorage(ruleEventService);
        xssStorage = new HttpXssStorage(
                rulesLimiterFactory.newRuleLimiter(), 
                ruleEventService, 
                taintSwitch);
        headerRuleStorage = new HeaderRuleStorage(
                rulesLimiterFactory.newRuleLimiter(), 
                ruleEventService);
        rulesInStorage = new HashSet<>();
        isEmpty = true;
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        boolean added = false;
        // The security feature picks exactly one sub-storage; a rule refused by it, or routed to
        // no storage, leaves added false and is not tracked.
        switch(rule.getSecurityFeature()) {
                case INPUT_VALIDATION:
                    added = inputValidationStorage.addRule(rule);
                    break;
                case OPEN_REDIRECT:
                    added = openRedirectStorage.addRule(rule);
                    break;
                case RESPONSE_HEADER_INJECTION:
                        // Any injection type other than HEADERS or COOKIES is reported as a link
                        // error and the rule is dropped.
                        if (ArmrHttpInjectionType.HEADERS == rule.getInjectionType()) {
                            added = headersInjectionStorage.addRule(rule);
                        } else if (ArmrHttpInjectionType.COOKIES == rule.getInjectionType()) {
                            added = cookiesInjectionStorage.addRule(rule);
                        } else {
				ruleEventService.processRuleLinkError(rule, 
						Messages.RulesValidation.unknownHttpInjectionType(
								rule.getInjectionType()));
                        }
                        break;
                case CSRF:
                    // The CSRF algorithm decides between the same-origin storage and the
                    // synchronized-token storage; any other algorithm is a link error.
                    ArmrConstant algorithm = rule.getCsrfConfiguration().getAlgorithm();
                    if (ArmrHttpConstants.SAME_ORIGIN_KEY.equals(algorithm)) {
                        added = csrfStorage.addRule(rule);
                    } else if (ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(algorithm)) {
                        added = csrfStpStorage.addRule(rule);
                    } else {
                        ruleEventService.processRuleLinkError(rule, 
                                "http rule not supported yet");
                    }
                    break;
                case SESSION_FIXATION:
                    added = authenticateStorage.addRule(rule);
                    break;
                case XSS:
                    added = xssStorage.addRule(rule);
                    break;
                case SET_HEADERS:
                    added = headerRuleStorage.addRule(rule);
                    break;
                default:
                    //unsupported features are reported as link errors
                    ruleEventService.processRuleLinkError(rule, 
                            "http rule not supported yet");
                    break;
        }
        //add the rule only if pushed to some storage
        if (added) {
            // Only accepted rules reach here, so rulesInStorage matches what the sub-storages took
            // in.
            rulesInStorage.add(rule);
            isEmpty = false;
        }
        return added;
    }
    
    /**
     * Get CSRF rule storage.
     * 
     * @return CSRF rule storage.
     */
    public CsrfRuleStorage getCsrfStorage() {
		return csrfStorage;
	}
    
    /**
     * Get CSRF STP rule storage.
     * 
     * @return CSRF STP rule storage.
     */
    public CsrfStpRuleStorage getCsrfStpStorage() {
		return csrfStpStorage;
	}
    
    /**
     * Get open redirect rule storage.
     * 
     * @return Open redirect rule storage.
     */
    public OpenRedirectStorage getOpenRedirectStorage() {
		return openRedirectStorage;
	}

    /**
     * Get HTTP XSS storage.
     * 
     * @return HTTP XSS storage.
     */
    public HttpXssStorage getHttpXssStorage() {
    	return xssStorage;
    }
    
    /**
     * Get header rule storage.
     * 
     * @return header rule storage.
     */
    public HeaderRuleStorage getHeaderRuleStorage() {
		return headerRuleStorage;
	}
    
    /**
     * Delegates to the input validation storage. On any Throwable, including Errors, it reports
     * through the HTTP_INPUT self-test and returns the parameter value exactly as given. The
     * cookie, header and method variants below follow the same pattern.
     */
    String validateParameter(String currentHttpRequestURI, String parameterName, 
    		String parameterValue) {
    	try {
    		return inputValidationStorage.validateParameter(currentHttpRequestURI, 
    				parameterName, parameterValue);
    	} catch (Throwable t) {
    		BuiltInSelfTest.HTTP_INPUT.failIfEnabled(t, 
    			"Failed to perform input validation for parameter "
    			+ "(name: " + parameterName + ", value:" + parameterValue + ")");
    		return parameterValue;
    	} 
    }

    String validateCookie(String currentHttpRequestURI, String cookieName, 
    		String cookieValue) {
    	try {
    		return inputValidationStorage.validateCookie(currentHttpRequestURI, 
    			cookieName, cookieValue);
    	} catch (Throwable t) {
    		BuiltInSelfTest.HTTP_INPUT.failIfEnabled(t, 
    			"Failed to perform input validation for cookie "
    			+ "(name: " + cookieName + ", value:" + cookieValue + ")");
    		return cookieValue;
    	}
    }
    
    String validateHeader(String currentHttpRequestURI, String headerName, 
    		String headerValue) {
    	try {
    		return inputValidationStorage.validateHeader(currentHttpRequestURI, 
				headerName, headerValue);
    	} catch (Throwable t) {
    		BuiltInSelfTest.HTTP_INPUT.failIfEnabled(t, 
    			"Failed to perform input validation for header "
    			+ "(name: " + headerName + ", value:" + headerValue + ")");
    		return headerValue;
    	}
    }
    
    String validateMethod(String currentHttpRequestURI, String method) {
    	try {
    		return inputValidationStorage.validateMethod(currentHttpRequestURI, method);
    	} catch (Throwable t) {
    		BuiltInSelfTest.HTTP_INPUT.failIfEnabled(t, 
    			"Failed to perform input validation for method: " + method);
    		return method;
    	}
    }
    
    /**
     * Looks the rule up by URI without checking whether the header storage is empty; the private
     * no-argument overload adds that check.
     */
    ArmrHttp getHeaderInjectionRule(String currentHttpRequestURI) {
        return headersInjectionStorage.getRule(currentHttpRequestURI);
    }
    
    private ArmrHttp getCookiesInjectionRule(String currentHttpRequestURI) {
        return cookiesInjectionStorage.getRule(currentHttpRequestURI);
    }

    @Override
    public boolean isEmpty() {
        return isEmpty;
    }
    
    public boolean hasAuthenticateSessionRule() {
        return !authenticateStorage.isEmpty();
    }
    
    boolean hasInputValidationRules() {
        return !inputValidationStorage.isEmpty();
    }
    
    boolean hasCSRFRules() {
        return !csrfStorage.isEmpty();
    }

    boolean hasHeaderInjectionRules() {
        return !headersInjectionStorage.isEmpty();
    }
    
    boolean hasCookiesInjectionRules() {
        return !cookiesInjectionStorage.isEmpty();
    }
    
    /**
     * Returns false for a null URI, for an empty same-origin CSRF storage, or when the lookup
     * throws. Only the same-origin storage is consulted; the synchronized-token storage plays no
     * part here.
     */
    public boolean shouldValidateUriCSRFOrigins(String currentHttpRequestURI) {
    	if (currentHttpRequestURI == null) {
			return false;
		}
        if (csrfStorage.isEmpty()) {
            return false;
        }
        try {
        	return csrfStorage.shouldValidateUri(currentHttpRequestURI);
        } catch (Throwable t) {
        	BuiltInSelfTest.HTTP_CSRF.failIfEnabled(t, "Failed to check if URI should be validated");
			return false;
        }
    }

    /**
     * The order is input validation commit, then open redirect, then XSS, and only after all three
     * succeed are link events emitted. A throw skips the remaining steps and the link events and
     * returns false. The CSRF, header-rule, injection and session storages are not touched here.
     */
    @Override
    public boolean activate() {
        try {
            inputValidationStorage.commit();
            openRedirectStorage.activate();
            xssStorage.activate();
            logRuleLinkEvents();
        } catch (Throwable t) {
        	BuiltInSelfTest.ARMR.failIfEnabled(t, "Failed to commit the HTTP rule storage");
            return false;
        }
        return true;
    }

    /**
     * Sub-storages are emptied first. Then each tracked rule gets an unlink event followed by an
     * unload event, and only after that is the tracking set cleared, so no event is lost.
     */
    @Override
    public void deactivate() {
        authenticateStorage.clearRules();
        openRedirectStorage.deactivate();
        headersInjectionStorage.deactivate();
        cookiesInjectionStorage.deactivate();
        csrfStorage.clearRules();
        csrfStpStorage.clearRules();
        inputValidationStorage.clearRules();
        xssStorage.deactivate();
        headerRuleStorage.clear();
        for (ArmrHttp rule : rulesInStorage) {
            ruleEventService.processRuleUnlink(rule);
            ruleEventService.processRuleUnload(rule);
        }
        rulesInStorage.clear();
        isEmpty = true;
    }

    /**
     * Returns true only when a rule of the given injection type applies to the current request
     * URI, the value holds a tainted newline, and ArmrRuleReader.isProtect accepts the rule.
     * Example: a header value "a\r\nb" whose "\r\n" came from tainted input, under a rule that
     * logs and protects, produces one event and true. The same value with no taint returns false
     * and produces no event.
     */
    boolean validateCRLFInjectionAttack(final ArmrHttpInjectionType injectionType,
            final String componentType, final String componentName, final String componentValue) {
        final ArmrHttp injectionRule = getInjectionRule(injectionType);
        if (injectionRule == null) {
            return false;
        }
        if (!containsTaintedCRLF(componentValue)) {
            return false;
        }
        // Logging does not depend on protection: a rule that logs but does not protect still
        // produces an event, and the method returns false. The limiter result is passed on, and
        // processEvent decides what it means.
        if (injectionRule.getAction().shouldLog() == ArmrBoolean.TRUE) {
            ArmrRuleEvent ruleEvent = ArmrRuleEventCreator.createRuleExecutionEvent(injectionRule,
                    "HTTP response header injection");
            ruleEvent.addSystemExtension("componentType", componentType);
            ruleEvent.addSystemExtension("componentName", componentName);
            ruleEvent.addSystemExtension("componentValue", componentValue);
            ruleEventService.processEvent(ruleEvent, ruleLimiter.isAboveLimit(injectionRule));
        }
        return ArmrRuleReader.isProtect(injectionRule);
    }
    
	/**
	 * True when a COOKIES injection rule applies to the URI of the current servlet event.
	 */
	boolean shouldPerformCRLFInjectionAttackOnCookies() {
		return getInjectionRule(ArmrHttpInjectionType.COOKIES) != null;
	}

	/**
	 * Skips the URI lookup when the header storage is empty; otherwise the URI comes from the
	 * current servlet event.
	 */
	private ArmrHttp getHeaderInjectionRule() {
        if (!hasHeaderInjectionRules()) {
            return null;
        }
        return getHeaderInjectionRule(ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()));
    }

    private ArmrHttp getCookieInjectionRule() {
        if (!hasCookiesInjectionRules()) {
            return null;
        }
        return getCookiesInjectionRule(ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()));
    }

    /**
     * Any type other than COOKIES or HEADERS triggers the ARMR self-test and yields null, which
     * makes validateCRLFInjectionAttack return false.
     */
    private ArmrHttp getInjectionRule(final ArmrHttpInjectionType injectionType) {
        if (injectionType == ArmrHttpInjectionType.COOKIES) {
            return getCookieInjectionRule();
        }
        if (injectionType == ArmrHttpInjectionType.HEADERS) {
            return getHeaderInjectionRule();
        }
        BuiltInSelfTest.ARMR.failIfEnabled(
        		injectionType, "COOKIES and HEADERS are the only possibilities");
        return null;
    }
    
    private void logRuleLinkEvents() {
    	for(ArmrHttp rule : rulesInStorage) {
    		ruleEventService.processRuleLink(rule);
    	}
    }

    /**
     * Two storages are equal when their tracked rule sets are equal; sub-storage contents and
     * isEmpty are ignored, which keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (!(o instanceof HttpRuleStorage)){
            return false;
        }
        HttpRuleStorage that = (HttpRuleStorage) o;
        return this.rulesInStorage.equals(that.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }

    /**
     * Null or empty values return false without asking for taint data. Otherwise taintData is read
     * by character index, so it must have at least value.length() entries. A character counts only
     * if its entry is non-null and StringUtils.isNewLine accepts it. Example: "ab\n" with taint
     * only at index 2 returns true; with taint only at index 0 it returns false.
     */
    private boolean containsTaintedCRLF(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return false;
        }
        final TaintData[] taintData = taintInformationService.getTaintData(value);
        final int length = value.length();
        for (int i = 0; i < length; i++) {
            char currentCharacter = value.charAt(i);
            if (taintData[i] == null) {
                continue;
            }
            if (StringUtils.isNewLine(currentCharacter)) {
                return true;
            }
        }
        return false;
    }
}
