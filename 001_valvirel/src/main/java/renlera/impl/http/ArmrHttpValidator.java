package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpConfiguration;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static renlera.java.ArmrPrimitives.newArmrList;

/**
 * <pre>
 * http("name"):
 *   request(paths: ["/app/*"])                 # optional, all paths if not given
 *   one feature:
 *     input-validation(parameters | headers | cookies, targets: ["id"], matchers: [integer], regex: "[0-9]+")
 *     input-validation(method, matchers: [get, post])
 *     xss(policy: strict, exclude: ["/static/*"])
 *     csrf(synchronized-tokens | same-origin, exclude: [...], method: [...], token-type: shared, hosts: [...])
 *     open-redirect(hosts: ["example.com"], exclude-subdomains: true)
 *     response-header-injection(headers | cookies)
 *     session-fixation()
 *     set-headers()                            # with protect(http-response: set-header, X-Frame-Options: "DENY")
 *   input(http)                                # optional, but xss and open-redirect need it
 *   protect(...) | detect(...) | allow(...)    # also protect(http-response: new-response, code: 403)
 * endhttp
 * </pre>
 */
public class ArmrHttpValidator extends ArmrRuleValidator<ArmrHttp> {

	public ArmrHttpValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrHttp> createBuilder() throws InvalidArmrRuleException {
		final ArmrList paths = takeRequestPaths();
		final String[] names = new String[ArmrHttpFeaturePattern.values().length];
		for (int i = 0; i < names.length; i++) names[i] = ArmrHttpFeaturePattern.values()[i].toString();
		final String declaration = takeOneOf(names);
		if (declaration == null) throw invalid("missing feature, one of " + String.join(", ", names));
		final ArmrHttpFeaturePattern feature = ArmrHttpFeaturePattern.fromName(declaration);
		final ArmrList parameters = take(declaration);

		final Values values = new Values(feature, paths);
		switch (feature) {
			case INPUT_VALIDATION:
				values.inputValidation = readInputValidation(declaration, parameters);
				break;
			case XSS:
				values.xss = configuration(declaration, parameters, 0, ArmrHttpConstants.POLICY_KEY, ArmrHttpConstants.EXCLUDE_KEY);
				break;
			case CSRF:
				values.csrf = configuration(declaration, parameters, 1, ArmrHttpConstants.EXCLUDE_KEY, new ArmrConstant("method"),
						new ArmrConstant("token-type"), ArmrHttpConstants.HOSTS_KEY);
				if (!ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(values.csrf.getAlgorithm())
						&& !ArmrHttpConstants.SAME_ORIGIN_KEY.equals(values.csrf.getAlgorithm())) {
					throw invalid("csrf(...) takes " + ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY + " or " + ArmrHttpConstants.SAME_ORIGIN_KEY);
				}
				break;
			case OPEN_REDIRECT:
				values.openRedirect = configuration(declaration, parameters, 0, ArmrHttpConstants.HOSTS_KEY, ArmrHttpConstants.EXCLUDE_KEY,
						ArmrHttpConstants.EXCLUDE_SUBDOMAINS_KEY);
				final ArmrObject excludeSubdomains = ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.EXCLUDE_SUBDOMAINS_KEY, parameters);
				if (excludeSubdomains != null) bool(ArmrHttpConstants.EXCLUDE_SUBDOMAINS_KEY.toString(), excludeSubdomains);
				break;
			case RESPONSE_HEADER_INJECTION:
				final List<ArmrObject> type = positional(declaration, parameters, 1);
				named(declaration, parameters);
				values.injectionType = type.isEmpty() ? null : injectionType(type.get(0));
				if (values.injectionType == null) throw invalid(declaration + "(...) takes headers or cookies");
				break;
			default:
				positional(declaration, parameters, 0);
				named(declaration, parameters);
		}

		final ArmrRuleBuilderImpl<ArmrHttp> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrHttpImpl(b, values));
		if (feature == ArmrHttpFeaturePattern.XSS || feature == ArmrHttpFeaturePattern.OPEN_REDIRECT) {
			takeRequiredDataInputs(builder, declaration);
		} else {
			takeDataInputs(builder);
		}
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		if (feature == ArmrHttpFeaturePattern.SET_HEADERS && (!(builder.getAction() instanceof ArmrActionWithAttribute)
				|| ((ArmrActionWithAttribute) builder.getAction()).getAttribute() != ArmrActionAttribute.SET_HEADER
				|| ((ArmrActionWithAttribute) builder.getAction()).getConfigMap().size().intValue() == 0)) {
			throw invalid("set-headers() acts with http-response: set-header and the headers to set");
		}
		return builder;
	}

	private static ArmrHttpInjectionType injectionType(ArmrObject name) {
		for (ArmrHttpInjectionType type : ArmrHttpInjectionType.values()) {
			if (name instanceof ArmrConstant && type.toString().equals(name.toString())) return type;
		}
		return null;
	}

	private Configuration configuration(String declaration, ArmrList parameters, int unnamed, ArmrConstant... allowed) throws InvalidArmrRuleException {
		final List<ArmrObject> algorithm = positional(declaration, parameters, unnamed);
		if (algorithm.size() < unnamed) throw invalid(declaration + "(...) is missing its unnamed parameter");
		final String[] names = new String[allowed.length];
		for (int i = 0; i < allowed.length; i++) names[i] = allowed[i].toString();
		final Map<String, ArmrObject> values = named(declaration, parameters, names);
		for (ArmrConstant list : new ArmrConstant[] {ArmrHttpConstants.EXCLUDE_KEY, ArmrHttpConstants.HOSTS_KEY}) {
			if (values.containsKey(list.toString())) strings(declaration + " " + list, values.get(list.toString()));
		}
		return new Configuration(algorithm.isEmpty() ? null : constant(declaration, algorithm.get(0)), namedValues(parameters));
	}

	private ArmrHttpInputValidation readInputValidation(String declaration, ArmrList parameters) throws InvalidArmrRuleException {
		final List<ArmrObject> typeName = positional(declaration, parameters, 1);
		ArmrHttpValidationType type = null;
		for (ArmrHttpValidationType candidate : ArmrHttpValidationType.values()) {
			if (!typeName.isEmpty() && typeName.get(0) instanceof ArmrConstant && candidate.toString().equals(typeName.get(0).toString())) {
				type = candidate;
			}
		}
		if (type == null) throw invalid(declaration + "(...) validates parameters, headers, cookies or method");
		final String targetsKey = ArmrHttpConstants.TARGETS_KEY.toString();
		final String matchersKey = ArmrHttpConstants.MATCHERS_KEY.toString();
		final String regexKey = ArmrHttpConstants.REGEX_KEY.toString();
		final Map<String, ArmrObject> values = type == ArmrHttpValidationType.METHOD
				? named(declaration, parameters, matchersKey)
				: named(declaration, parameters, targetsKey, matchersKey, regexKey);

		final ArmrList targets = values.containsKey(targetsKey) ? strings(declaration + " targets", values.get(targetsKey)) : ArmrList.EMPTY;
		if (type != ArmrHttpValidationType.METHOD && targets.size().intValue() == 0) throw invalid(declaration + "(...) names its targets");

		final List<ArmrObject> matchers = new ArrayList<>();
		final ArmrObject givenMatchers = values.get(matchersKey);
		for (ArmrObject name : givenMatchers instanceof ArmrList ? elements((ArmrList) givenMatchers) : givenMatchers == null ? new ArrayList<ArmrObject>() : List.of(givenMatchers)) {
			final ArmrObject matcher = !(name instanceof ArmrConstant) ? null : type == ArmrHttpValidationType.METHOD
					? ArmrHttpMethodMatcher.fromName(name.toString()) : ArmrPatternMatcher.fromName(name.toString());
			if (matcher == null) throw invalid("unknown " + type + " matcher " + name);
			matchers.add(matcher);
		}
		final ArmrString regex = values.containsKey(regexKey) ? string(declaration + " regex", values.get(regexKey)) : null;
		if (regex != null) {
			try {
				Pattern.compile(regex.toString());
			} catch (PatternSyntaxException e) {
				throw invalid("invalid regex " + regex + ": " + e.getDescription());
			}
		}
		if (matchers.isEmpty() && regex == null) throw invalid(declaration + "(...) takes matchers or a regex");
		return new InputValidation(type, targets, newArmrList(matchers.toArray(new ArmrObject[0])), regex);
	}

	private static final class Values {
		final ArmrHttpFeaturePattern feature;
		final ArmrList paths;
		ArmrHttpInjectionType injectionType;
		Configuration csrf;
		Configuration xss;
		Configuration openRedirect;
		ArmrHttpInputValidation inputValidation;

		Values(ArmrHttpFeaturePattern feature, ArmrList paths) {
			this.feature = feature;
			this.paths = paths;
		}
	}

	static final class ArmrHttpImpl extends ArmrRuleImpl implements ArmrHttp {

		private final Values values;

		ArmrHttpImpl(ArmrRuleBuilderImpl<ArmrHttp> builder, Values values) {
			super(ArmrRuleType.HTTP, builder);
			this.values = values;
		}

		@Override
		public ArmrHttpFeaturePattern getSecurityFeature() {
			return values.feature;
		}

		@Override
		public ArmrList getUriValues() {
			return values.paths;
		}

		@Override
		public ArmrHttpInjectionType getInjectionType() {
			return values.injectionType;
		}

		@Override
		public ArmrHttpConfiguration getCsrfConfiguration() {
			return values.csrf;
		}

		@Override
		public ArmrHttpConfiguration getXssConfiguration() {
			return values.xss;
		}

		@Override
		public ArmrHttpConfiguration getOpenRedirectConfiguration() {
			return values.openRedirect;
		}

		@Override
		public ArmrHttpInputValidation getInputValidation() {
			return values.inputValidation;
		}
	}

	private static final class Configuration implements ArmrHttpConfiguration {

		private final ArmrConstant algorithm;
		private final ArmrList configMap;

		Configuration(ArmrConstant algorithm, ArmrList configMap) {
			this.algorithm = algorithm;
			this.configMap = configMap;
		}

		@Override
		public ArmrConstant getAlgorithm() {
			return algorithm;
		}

		@Override
		public ArmrList getConfigMap() {
			return configMap;
		}

		@Override
		public ArmrList getHosts() {
			final ArmrObject hosts = ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, configMap);
			return hosts instanceof ArmrList ? (ArmrList) hosts : hosts == null ? ArmrList.EMPTY : newArmrList(hosts);
		}

		@Override
		public ArmrBoolean shouldExcludeSubdomains() {
			return ArmrBoolean.valueOf(ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.EXCLUDE_SUBDOMAINS_KEY, configMap) == ArmrBoolean.TRUE);
		}
	}

	private static final class InputValidation implements ArmrHttpInputValidation {

		private final ArmrHttpValidationType type;
		private final ArmrList targets;
		private final ArmrList matchers;
		private final ArmrString regex;

		InputValidation(ArmrHttpValidationType type, ArmrList targets, ArmrList matchers, ArmrString regex) {
			this.type = type;
			this.targets = targets;
			this.matchers = matchers;
			this.regex = regex;
		}

		@Override
		public ArmrHttpValidationType getType() {
			return type;
		}

		@Override
		public ArmrList getTargets() {
			return targets;
		}

		@Override
		public ArmrList getBuiltInMatchers() {
			return matchers;
		}

		@Override
		public ArmrBoolean hasRegexPattern() {
			return ArmrBoolean.valueOf(regex != null);
		}

		@Override
		public ArmrString getRegexPattern() {
			return regex;
		}
	}
}
