package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrVersion;
import renlera.java.builder.ArmrMetadataBuilder;
import renlera.java.builder.ArmrRuleBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrList;
import static renlera.java.ArmrPrimitives.newArmrString;

/**
 * Validates the declarations of one rule (its symbol table: the rule's own declaration first, then the nested ones)
 * and fills the rule's builder. Each rule type reads its declarations with {@link #take}; a declaration that no one
 * takes, a value of the wrong kind or a missing declaration makes the rule invalid.
 */
public abstract class ArmrRuleValidator<T extends ArmrRule> implements Validatable<ArmrRuleBuilder<T>, InvalidArmrRuleException> {

	private static final List<String> OPERATING_SYSTEMS = Arrays.asList("any", "linux", "windows", "osx", "aix", "solaris");
	private static final ArmrInteger NO_SEVERITY = newArmrInteger(0);
	private static final int MAX_SEVERITY = 10;

	protected final ArmrVersion version;
	private final String ruleType;
	private final Map<String, ArmrList> declarations;
	private ArmrString ruleName;

	protected ArmrRuleValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		this.version = version;
		this.declarations = new LinkedHashMap<>(symbolTable);
		this.ruleType = declarations.keySet().iterator().next();
	}

	@Override
	public final ArmrRuleBuilder<T> validate() throws InvalidArmrRuleException {
		final List<ArmrObject> name = positional(ruleType, declarations.remove(ruleType), 1);
		if (name.size() != 1 || !(name.get(0) instanceof ArmrString) || name.get(0).toString().trim().isEmpty()) {
			throw new InvalidArmrRuleException(ruleType + " rule must be named by one non-empty string");
		}
		ruleName = (ArmrString) name.get(0);

		final ArmrRuleBuilder<T> builder = createBuilder();
		builder.addRuleName(ruleName);
		final ArmrList os = take(ArmrGeneralConstants.OS_KEY.toString());
		if (os != null) {
			builder.addTargetOSList(validateOperatingSystems(os));
		}
		final ArmrList metadata = take(ArmrGeneralConstants.METADATA_KEY.toString());
		if (metadata != null) {
			final ArmrMetadataBuilder metadataBuilder = new ArmrMetadataBuilder();
			for (ArmrObject entry : elements(metadata)) {
				if (!(entry instanceof ArmrNamedValue)) throw invalid("metadata must be named values, not " + entry);
				metadataBuilder.addEntry((ArmrNamedValue) entry);
			}
			builder.addMetadata(metadataBuilder.createArmrObject());
		}
		if (!declarations.isEmpty()) {
			throw invalid("unexpected declaration " + declarations.keySet().iterator().next() + "(...)");
		}
		return builder;
	}

	/**
	 * Reads the rule type's own declarations.
	 */
	protected abstract ArmrRuleBuilder<T> createBuilder() throws InvalidArmrRuleException;

	protected final InvalidArmrRuleException invalid(String reason) {
		return new InvalidArmrRuleException(ruleType + " rule \"" + ruleName + "\": " + reason);
	}

	/** @return the parameters of the declaration, or null if the rule has no such declaration */
	protected final ArmrList take(String declaration) {
		return declarations.remove(declaration);
	}

	protected final ArmrList require(String declaration) throws InvalidArmrRuleException {
		final ArmrList parameters = take(declaration);
		if (parameters == null) throw invalid("missing declaration " + declaration + "(...)");
		return parameters;
	}

	/** @return the first of the declarations the rule has, or null if it has none; more than one is invalid */
	protected final String takeOneOf(String... names) throws InvalidArmrRuleException {
		String found = null;
		for (String name : names) {
			if (declarations.containsKey(name)) {
				if (found != null) throw invalid(found + "(...) and " + name + "(...) cannot be declared together");
				found = name;
			}
		}
		return found;
	}

	protected static List<ArmrObject> elements(ArmrList list) {
		final List<ArmrObject> elements = new ArrayList<>();
		for (int i = 0; i < list.size().intValue(); i++) {
			elements.add(list.get(i));
		}
		return elements;
	}

	/** @return the unnamed parameters, at most {@code max} of them */
	protected final List<ArmrObject> positional(String declaration, ArmrList parameters, int max) throws InvalidArmrRuleException {
		final List<ArmrObject> values = new ArrayList<>();
		for (ArmrObject parameter : elements(parameters)) {
			if (!(parameter instanceof ArmrNamedValue)) values.add(parameter);
		}
		if (values.size() > max) throw invalid(declaration + "(...) takes at most " + max + " unnamed parameter(s)");
		return values;
	}

	/** @return the named parameters, each of them one of {@code allowed} */
	protected final Map<String, ArmrObject> named(String declaration, ArmrList parameters, String... allowed) throws InvalidArmrRuleException {
		final Map<String, ArmrObject> values = new LinkedHashMap<>();
		for (ArmrObject parameter : elements(parameters)) {
			if (parameter instanceof ArmrNamedValue) {
				final String name = ((ArmrNamedValue) parameter).getName().toString();
				if (!Arrays.asList(allowed).contains(name)) throw invalid("unexpected parameter " + name + " in " + declaration + "(...)");
				if (values.put(name, ((ArmrNamedValue) parameter).getArmrObject()) != null) {
					throw invalid("parameter " + name + " is given more than once in " + declaration + "(...)");
				}
			}
		}
		return values;
	}

	/** @return the named values of the list */
	protected static ArmrList namedValues(ArmrList parameters) {
		final List<ArmrObject> values = new ArrayList<>();
		for (ArmrObject parameter : elements(parameters)) {
			if (parameter instanceof ArmrNamedValue) values.add(parameter);
		}
		return newArmrList(values.toArray(new ArmrObject[0]));
	}

	/** @return the value as a list of non-empty strings: a string or a list of them */
	protected final ArmrList strings(String what, ArmrObject value) throws InvalidArmrRuleException {
		final List<ArmrObject> values = value instanceof ArmrList ? elements((ArmrList) value) : Arrays.asList(value);
		for (ArmrObject element : values) {
			if (!(element instanceof ArmrString) || element.toString().isEmpty()) {
				throw invalid(what + " must be non-empty strings, not " + element);
			}
		}
		return newArmrList(values.toArray(new ArmrObject[0]));
	}

	protected final ArmrString string(String what, ArmrObject value) throws InvalidArmrRuleException {
		if (!(value instanceof ArmrString)) throw invalid(what + " must be a string, not " + value);
		return (ArmrString) value;
	}

	protected final ArmrConstant constant(String what, ArmrObject value) throws InvalidArmrRuleException {
		if (!(value instanceof ArmrConstant)) throw invalid(what + " must be a name, not " + value);
		return (ArmrConstant) value;
	}

	protected final ArmrInteger integer(String what, ArmrObject value, int min, int max) throws InvalidArmrRuleException {
		if (!(value instanceof ArmrInteger) || ((ArmrInteger) value).intValue() < min || ((ArmrInteger) value).intValue() > max) {
			throw invalid(what + " must be an integer from " + min + " to " + max + ", not " + value);
		}
		return (ArmrInteger) value;
	}

	protected final ArmrBoolean bool(String what, ArmrObject value) throws InvalidArmrRuleException {
		if (!(value instanceof ArmrBoolean)) throw invalid(what + " must be true or false, not " + value);
		return (ArmrBoolean) value;
	}

	/**
	 * Reads the rule's action: one of {@code protect(...)}, {@code detect(...)} or {@code allow(...)}, with
	 * {@code message}, {@code severity} (0-10), {@code log} and {@code stacktrace}; a named value whose name is an
	 * {@link ArmrActionTarget} gives the action's attribute, and the action's other named values its configuration.
	 */
	protected final void takeAction(ArmrRuleBuilderImpl<T> builder, ArmrActionType... allowed) throws InvalidArmrRuleException {
		final String[] names = new String[allowed.length];
		for (int i = 0; i < allowed.length; i++) names[i] = allowed[i].toString();
		final String declaration = takeOneOf(names);
		if (declaration == null) throw invalid("missing action, one of " + Arrays.toString(names));
		final ArmrList parameters = take(declaration);
		positional(declaration, parameters, 0);

		ArmrString message = newArmrString("");
		ArmrInteger severity = NO_SEVERITY;
		ArmrBoolean log = ArmrBoolean.TRUE;
		ArmrConstant stacktrace = null;
		ArmrActionAttribute attribute = null;
		final List<ArmrObject> config = new ArrayList<>();
		for (ArmrObject parameter : elements(parameters)) {
			final ArmrNamedValue named = (ArmrNamedValue) parameter;
			final String name = named.getName().toString();
			final ArmrActionTarget target = ArmrActionTarget.fromName(named.getName());
			if (ArmrGeneralConstants.MESSAGE_KEY.toString().equals(name)) {
				message = string(name, named.getArmrObject());
			} else if (ArmrGeneralConstants.SEVERITY_KEY.toString().equals(name)) {
				severity = integer(name, named.getArmrObject(), 0, MAX_SEVERITY);
			} else if (ArmrGeneralConstants.LOG_KEY.toString().equals(name)) {
				log = bool(name, named.getArmrObject());
			} else if (ArmrGeneralConstants.STACKTRACE_KEY.toString().equals(name)) {
				stacktrace = constant(name, named.getArmrObject());
			} else if (target != null) {
				if (attribute != null) throw invalid("an action has one target");
				attribute = ArmrActionAttribute.fromName(target, constant(name, named.getArmrObject()));
				if (attribute == null) throw invalid("unknown " + name + " attribute " + named.getArmrObject());
			} else {
				config.add(named);
			}
		}
		final ArmrActionImpl action = new ArmrActionImpl(ArmrActionType.fromName(declaration), severity, message, log, stacktrace);
		if (attribute == null && !config.isEmpty()) {
			throw invalid("unexpected parameter " + ((ArmrNamedValue) config.get(0)).getName() + " in " + declaration + "(...)");
		}
		builder.addAction(attribute == null ? action
				: new ArmrActionImpl.WithAttribute(action, attribute, newArmrList(config.toArray(new ArmrObject[0]))));
	}

	/** Reads {@code request(paths: ["/app/*"])}: the request paths the rule applies to, empty (all) if not given. */
	protected final ArmrList takeRequestPaths() throws InvalidArmrRuleException {
		final String request = ArmrHttpConstants.REQUEST_KEY.toString();
		final ArmrList parameters = take(request);
		if (parameters == null) {
			return ArmrList.EMPTY;
		}
		positional(request, parameters, 0);
		final ArmrObject paths = named(request, parameters, ArmrHttpConstants.PATHS_KEY.toString()).get(ArmrHttpConstants.PATHS_KEY.toString());
		return paths == null ? ArmrList.EMPTY : strings("request paths", paths);
	}

	/** Reads {@code input(http, database, deserialization)}, if given. */
	protected final void takeDataInputs(ArmrRuleBuilderImpl<T> builder) throws InvalidArmrRuleException {
		final ArmrList parameters = take(ArmrGeneralConstants.INPUT_KEY.toString());
		if (parameters == null) {
			return;
		}
		final List<ArmrObject> inputs = new ArrayList<>();
		for (ArmrObject parameter : elements(parameters)) {
			final ArmrInput input = ArmrInput.fromName(parameter);
			if (input == null) throw invalid("unknown input " + parameter);
			inputs.add(input);
		}
		if (inputs.isEmpty()) throw invalid("input(...) names at least one input");
		builder.addDataInputs(newArmrList(inputs.toArray(new ArmrObject[0])));
	}

	/** Reads {@code input(...)}, which a rule acting on tainted input must give. */
	protected final void takeRequiredDataInputs(ArmrRuleBuilderImpl<T> builder, String declaration) throws InvalidArmrRuleException {
		takeDataInputs(builder);
		if (builder.getDataInputs().size().intValue() == 0) {
			throw invalid(declaration + "(...) acts on tainted input: input(...) names at least one");
		}
	}

	/** Reads {@code api(any)} or {@code api("/path/*", ...)}, if given. */
	protected final void takeApiFilter(ArmrRuleBuilderImpl<T> builder) throws InvalidArmrRuleException {
		final ArmrList parameters = take(ArmrGeneralConstants.API_KEY.toString());
		if (parameters == null) {
			return;
		}
		final boolean any = parameters.equals(newArmrList(ArmrGeneralConstants.ANY_KEY));
		final ArmrList patterns = any ? ArmrList.EMPTY : strings("api paths", parameters);
		if (!any && patterns.size().intValue() == 0) throw invalid("api(...) takes any or paths");
		builder.addApiFilter(new ArmrApiFilter() {
			@Override
			public ArmrBoolean onAllTargets() {
				return ArmrBoolean.valueOf(any);
			}

			@Override
			public ArmrList getUrlPatterns() {
				return patterns;
			}
		});
	}

	private ArmrList validateOperatingSystems(ArmrList os) throws InvalidArmrRuleException {
		if (os.size().intValue() == 0) throw invalid("os(...) names at least one operating system");
		for (ArmrObject name : elements(os)) {
			if (!(name instanceof ArmrConstant) || !OPERATING_SYSTEMS.contains(name.toString())) {
				throw invalid("unknown operating system " + name + ", expected one of " + OPERATING_SYSTEMS);
			}
		}
		return os;
	}

}
