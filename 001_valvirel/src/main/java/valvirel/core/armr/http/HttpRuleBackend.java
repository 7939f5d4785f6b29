/*
 * Exposes HTTP rule checks to request-processing code by passing each check to the HttpRuleStorage
 * currently in storageHolder; applyRules replaces that storage with one built from the injected
 * services. Every check reads the current storage first. When none is held, input values pass
 * through unchanged and CRLF checks report no attack. Each URI given to the storage is read from
 * ServletServiceEvent.getCurrentEvent() at the moment of the call.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

/**
 * HTTP rule backend - handles rules through a storage holder
 */
public final class HttpRuleBackend implements ArmrRulesBackend<ArmrHttp>,HttpRuleService {

	/**
	 * Holds the storage built by the latest applyRules call and is read on every check; each
	 * reader treats a null result as no rules loaded.
	 */
	private final StorageHolder<HttpRuleStorage> storageHolder;
	private final ArmrRuleServices armrRuleServices;
	private final TaintSwitch taintSwitch;
        private final TaintInformationService taintInformationService;
	
        public HttpRuleBackend(ArmrRuleServices armrRuleServices,
                               TaintSwitch taintSwitch, 
                               TaintInformationService taintInformationService) {
		
            this.storageHolder = StorageHolder.createComplexHolder();
            this.armrRuleServices = armrRuleServices;
            this.taintSwitch = taintSwitch;
            this.taintInformationService = taintInformationService;
	}
	
	@Override
	public boolean applyRules(List<ArmrHttp> rules) {
		// A fresh storage is built on each call, and each of its sub-storages gets its own limiter
		// from the factory. configureAndApply receives that storage with the rules and the holder,
		// and its boolean result is returned unchanged.
		return ArmrStorageUtils.configureAndApply(new HttpRuleStorage(
                        armrRuleServices.getRuleLimiterFactory(), 
                        armrRuleServices.getRuleEventService(), 
                        taintSwitch,
                        taintInformationService ), rules, storageHolder);
	}

	@Override
	public boolean isInputValidationEnabled() {
            final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            // False both when no storage is held and when the held storage has no input validation
            // rules.
            return httpRuleStorage != null && httpRuleStorage.hasInputValidationRules();
	}

	@Override
	public String[] validateParameter(final String parameterName, String[] parameterValues) {
            if (parameterValues == null) {
                return null;
            }
            final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            if (httpRuleStorage == null) {
                return parameterValues;
            }
            // All-or-nothing: if any one value is rejected (null from the storage), the whole
            // parameter yields null. Otherwise the original array is returned, not the validated
            // strings. For example, {"a","b"} with "b" rejected gives null.
            for (String parameterValue : parameterValues) {
                if (validateParameter(httpRuleStorage, parameterName, parameterValue) == null) {
                    return null;
                }
            }
            return parameterValues;	    
	}

	@Override
	public HttpRuleStorage getHttpRuleStorage() {
            return storageHolder.get();
	}
	
	@Override
	public String validateParameter(final String parameterName, final String parameterValue) {
            if (parameterValue == null) {
                return null;
            }
            final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            if (httpRuleStorage == null) {
                return parameterValue;
            }
            return validateParameter(httpRuleStorage, parameterName, parameterValue);
	}
	
	/**
	 * Both public overloads use this helper, so both look up the request URI the same way; the
	 * storage returns null to reject a value.
	 */
	private static String validateParameter(HttpRuleStorage httpRuleStorage,
			String parameterName, String parameterValue) {
            return httpRuleStorage.validateParameter(
		ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()), 
		parameterName, 
		parameterValue);
	}
	
	@Override
	public String getValidatedCookieHeader(String cookieHeader) {
            // A null or empty header is returned unchanged without consulting any rule.
            if (StringUtils.isNullOrEmpty(cookieHeader)) {
                return cookieHeader;
            }

            // Each ';'-separated piece keeps its leading space, so the name is trimmed below but
            // the value is not.
            String[] cookieValues = cookieHeader.split(";");
            StringBuilder validCookies = new StringBuilder();
            boolean containsInvalidCookies = false;
            for (String cookie : cookieValues) {
                // Limit 2 splits only at the first '=', so "t=a=b" gives name "t" and value "a=b".
                // A piece without '=' is checked with an empty value.
                String[] keyValue = cookie.split("=", 2);
                if (validateRequestCookie(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1] : "") != null) {
                    // Kept pieces are re-joined in their original text, leading spaces included,
                    // each followed by ';'.
                    validCookies.append(cookie).append(';');
                } else {
                    containsInvalidCookies = true;
                }
            }
            // If every cookie passed, the caller gets the original string rather than the rebuilt
            // one.
            if (!containsInvalidCookies) {
                return cookieHeader;
            }
            // Only reached when at least one cookie was dropped. The rebuilt string ends with ';',
            // and it is trimmed and passed to trimCharacter with ';'. If every cookie was dropped,
            // the builder is empty.
            return StringUtils.trimCharacter(validCookies.toString().trim(), ';');

	}
	
	@Override
	public String validateRequestCookie(final String cookieName, final String cookieValue) {
            // Unlike the other validators, this one has no null check on the value, so a null
            // value goes straight to the storage.
            HttpRuleStorage httpRuleStorage = getHttpRuleStorage();

            if (httpRuleStorage == null) {
                return cookieValue;
            }
            return httpRuleStorage.validateCookie(
			ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()), 
			cookieName, 
			cookieValue);
	}

	@Override
	public String validateRequestHeader(final String headerName, final String headerValue) {
            if (headerValue == null) {
                return null;
            }
            final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            if (httpRuleStorage == null) {
                return headerValue;
            }
            return httpRuleStorage.validateHeader(
			ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()),
			headerName,
			headerValue);
	}

	@Override
	public String validateMethod(final String methodValue) {
            if (methodValue == null) {
                return null;
            }
            final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();

            if (httpRuleStorage == null) {
                return methodValue;
            }
            return httpRuleStorage.validateMethod(
			ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent()), methodValue);
	}
	
	@Override
	public boolean shouldPerformCRLFInjectionAttackOnCookies() {
            HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            // True when no storage is held; in that case the validate methods below also return
            // false if they still find no storage.
            return httpRuleStorage == null || httpRuleStorage.shouldPerformCRLFInjectionAttackOnCookies();
	}
	
	@Override
	public boolean validateCRLFInjectionAttackOnCookies(final String methodOrResource, 
			final String name, final String value) {
            return validateCRLFInjectionAttack(ArmrHttpInjectionType.COOKIES, methodOrResource, name, value);
	}
	
	@Override
	public boolean validateCRLFInjectionAttackOnHeaders(final String methodOrResource, 
			final String name, final String value) {
            return validateCRLFInjectionAttack(ArmrHttpInjectionType.HEADERS, methodOrResource, name, value);
	}
	
	/**
	 * Both public CRLF checks funnel here and differ only in the injection type. A true result
	 * comes from the storage and means a matching rule found a tainted newline and is in protect
	 * mode.
	 */
	private boolean validateCRLFInjectionAttack(ArmrHttpInjectionType headerType, 
		String methodOrResource, String name, final String value) {
            HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
            if (httpRuleStorage == null) {
                return false;
            }
            return httpRuleStorage.validateCRLFInjectionAttack(
                    headerType, methodOrResource, name, value);
	}
}
