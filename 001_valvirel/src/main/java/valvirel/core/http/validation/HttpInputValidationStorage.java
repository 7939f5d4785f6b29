/*
 * Collects HTTP input-validation rules into four builders (parameters, cookies, headers, request
 * method) and answers per-request checks against lookups built from them. addRule turns each rule
 * into URL targets, predicates and an action, then registers it with the builder for its
 * validation type. commit builds the four lookups that the validate methods read, so commit must
 * run before any validate call because the lookup fields start null. Rules added after the last
 * commit are not seen by validation until the next commit.
 */
package valvirel.core.http.validation;

import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.logging.FieldLogHandlerFactory;
import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.lookup.field.NamedFieldLookup;
import valvirel.core.http.validation.lookup.field.NamedFieldLookupBuilder;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder.UrlTarget;
import valvirel.core.http.validation.lookup.url.UrlWildcard;
import valvirel.core.http.validation.predicate.Predicate;

import static renlera.api.http.ArmrHttpValidationType.COOKIES;
import static renlera.api.http.ArmrHttpValidationType.HEADERS;
import static renlera.api.http.ArmrHttpValidationType.PARAMETERS;
import static valvirel.core.armr.ArmrRuleReader.getArmrActionType;
import static valvirel.core.armr.http.HttpArmrRuleReader.getTargetNames;
import static valvirel.core.armr.http.HttpArmrRuleReader.getUris;
import static valvirel.core.http.validation.handler.ValidationAction.ALLOW;
import static valvirel.core.http.validation.handler.ValidationAction.DETECT;
import static valvirel.core.http.validation.handler.ValidationAction.PROTECT;
import static valvirel.core.http.validation.lookup.url.UrlWildcard.forPattern;

public final class HttpInputValidationStorage {

    /**
     * Builders collect rules between commits; clearRules replaces them with fresh empty ones
     * rather than emptying them.
     */
    private NamedFieldLookupBuilder parameterBuilder = new NamedFieldLookupBuilder();
    private NamedFieldLookupBuilder cookieBuilder = new NamedFieldLookupBuilder();
    private NamedFieldLookupBuilder headerBuilder = new NamedFieldLookupBuilder();
    private UrlBasedLookupBuilder methodBuilder = new UrlBasedLookupBuilder();

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Lookups built at the last commit; validation reads only these, never the builders.
     */
    private NamedFieldLookup parameterLookup;
    private NamedFieldLookup cookieLookup;
    private NamedFieldLookup headerLookup;
    private UrlBasedLookup methodLookup;

	public HttpInputValidationStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
	}

	/**
	 * Returns false without registering anything when a URI is invalid, the action type is
	 * unsupported or the validation type is unknown; each of these cases reports a link error
	 * first. For example, a header rule with two URIs and two target names adds four entries to
	 * the header builder.
	 */
	public boolean addRule(ArmrHttp armrHttp) {
        List<UrlTarget> urlTargets = getUrlTargets(armrHttp);
        List<Predicate<String>> predicates = ArmrPredicates.getPredicates(armrHttp.getInputValidation());
        ValidationAction action = getRuleAction(armrHttp);
        if (urlTargets == null || action == null) {
            return false;
        }
        ArmrHttpValidationType validationType = armrHttp.getInputValidation().getType();
        switch (validationType) {
            case HEADERS:
                addNamedRule(headerBuilder, HEADERS, armrHttp, urlTargets, action, predicates);
                break;
            case COOKIES:
                addNamedRule(cookieBuilder, COOKIES, armrHttp, urlTargets, action, predicates);
                break;
            case PARAMETERS:
                addNamedRule(parameterBuilder, PARAMETERS, armrHttp, urlTargets, action, predicates);
                break;
            case METHOD:
                // Method rules get one log handler for the whole rule and no field names, so
                // entries are keyed by URL target only.
                LogHandler loghandler = LogHandler.forRule(armrHttp, ArmrRuleEventExtensionContainer.EMPTY, ruleLimiter, ruleEventService);
                PredicatesAndLogging predicatesAndLogging = new PredicatesAndLogging(predicates, loghandler);
                for (UrlTarget urlTarget : urlTargets) {
                    methodBuilder.add(urlTarget, action, predicatesAndLogging);
                }
                break;
            default:
                ruleEventService.processRuleLinkError(armrHttp, "Invalid validation type from ARMR Http rule: " + validationType);
                return false;
        }
        return true;
	}

	public void commit() {
        this.methodLookup = methodBuilder.build();
        this.parameterLookup = parameterBuilder.build();
        this.headerLookup = headerBuilder.build();
        this.cookieLookup = cookieBuilder.build();
    }

	/**
	 * Committing right after swapping in empty builders makes the lookups empty at once, so
	 * validation stops matching any rule.
	 */
	public void clearRules() {
		parameterBuilder = new NamedFieldLookupBuilder();
		cookieBuilder = new NamedFieldLookupBuilder();
		headerBuilder = new NamedFieldLookupBuilder();
		methodBuilder = new UrlBasedLookupBuilder();
		commit();
	}

    /**
     * A null handler means no rule covers this URI and key, so the value passes unchanged; a null
     * return signals that the matched handler rejected the value.
     */
    public String validateParameter(String uri, String key, String value) {
	    ValidationHandler handler = parameterLookup.forField(uri, key);
	    return (handler == null || handler.checkAccess(value)) ? value : null;
    }

    public String validateCookie(String uri, String key, String value) {
	    ValidationHandler handler = cookieLookup.forField(uri, key);
	    return (handler == null || handler.checkAccess(value)) ? value : null;
    }

    public String validateHeader(String uri, String key, String value) {
	    ValidationHandler handler = headerLookup.forField(uri, key);
	    return (handler == null || handler.checkAccess(value)) ? value : null;
    }

    /**
     * Matches on the URI alone, since method rules carry no field names.
     */
    public String validateMethod(String uri, String method) {
	    ValidationHandler handler = methodLookup.forUri(uri);
	    return (handler == null || handler.checkAccess(method)) ? method : null;
    }

	/**
	 * Each target name gets its own log handler from the factory, and that handler is shared by
	 * every URL target for the name; the predicate list is shared across all names. With names a
	 * and b and targets ANY and one explicit URL, the builder receives four add calls.
	 */
	private void addNamedRule(NamedFieldLookupBuilder builder,
							  ArmrHttpValidationType validationType,
							  ArmrHttp armrHttp,
							  List<UrlTarget> urlTargets,
							  ValidationAction action,
							  List<Predicate<String>> predicates) {
		String[] targetNames = getTargetNames(armrHttp);
		FieldLogHandlerFactory factory = FieldLogHandlerFactory.forRule(armrHttp, validationType, ruleLimiter, ruleEventService);

		for (String name : targetNames) {
			LogHandler logHandler = factory.createHanlerForFieldName(name);
			PredicatesAndLogging predicatesAndLogging = new PredicatesAndLogging(predicates, logHandler);

			for (UrlTarget urlTarget : urlTargets) {
				builder.add(urlTarget, name, action, predicatesAndLogging);
			}
		}
	}

	/**
	 * Checks the builders, not the lookups, so it reflects rules added since the last clear, even
	 * if they are not yet committed.
	 */
	public boolean isEmpty() {
		return parameterBuilder.isEmpty() &&
		cookieBuilder.isEmpty() &&
		headerBuilder.isEmpty() &&
		methodBuilder.isEmpty();
	}

	/**
	 * Maps the rule's action type onto the ValidationAction of the same name; any other type is
	 * reported, and the null result makes addRule fail.
	 */
	private ValidationAction getRuleAction(ArmrHttp armrHttp) {
        ArmrActionType actionType = getArmrActionType(armrHttp);
        switch (actionType) {
            case DETECT: return DETECT;
            case ALLOW: return ALLOW;
            case PROTECT: return PROTECT;
            default:
                ruleEventService.processRuleLinkError(armrHttp, Messages.Http.unsupportedActionType(actionType));
                return null;
        }
    }

	/**
	 * One invalid URI discards the whole list and returns null, so a rule is never registered for
	 * only some of its URIs. Each pattern is classified in order as error, match-all, explicit URL
	 * (the raw string is kept) and otherwise wildcard.
	 */
	private List<UrlTarget> getUrlTargets(ArmrHttp armrHttp) {
		String[] uris = getUris(armrHttp);
		List<UrlTarget> urlTargets = new ArrayList<>(uris.length);
		for (String uri : uris) {
			UrlWildcard.WildcardResult wr = forPattern(uri);
			if (wr.isError()) {
                ruleEventService.processRuleLinkError(armrHttp, Messages.Http.invalidUri(uri));
				return null;
			} else if (wr.isMatchAll()) {
				urlTargets.add(UrlTarget.ANY);
			} else if (wr.isExplicitMatch()) {
				urlTargets.add(UrlTarget.url(uri));
			} else {
				urlTargets.add(UrlTarget.wildcard(wr.getWildcard()));
			}
		}
		return urlTargets;
	}
}
