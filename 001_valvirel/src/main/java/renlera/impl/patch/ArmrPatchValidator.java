package renlera.impl.patch;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.List;
import java.util.Map;

import static renlera.java.ArmrPrimitives.newArmrList;

/**
 * <pre>
 * patch("name"):
 *   function("com/example/Foo.bar(I)V", checksums: ["..."])
 *   entry() | exit()
 *     | call("com/example/Baz.qux()V") | callsite(...) | callreturn(...)
 *     | read("com/example/Foo.field") | readsite(...) | readreturn(...) | write(...) | writesite(...) | writereturn(...)
 *     | error("java/lang/Exception") | line(42) | instruction(7)
 *                                        # with occurrences: [1, 2] to apply to some occurrences only
 *   code(language: java, imports: ["java.util.List"]):
 *     ...
 *   endcode
 * endpatch
 * </pre>
 */
public class ArmrPatchValidator extends ArmrRuleValidator<ArmrPatch> {

	private static final String OCCURRENCES = "occurrences";
	private static final String CHECKSUMS = "checksums";

	public ArmrPatchValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrPatch> createBuilder() throws InvalidArmrRuleException {
		final ArmrList function = require("function");
		final List<ArmrObject> functionName = positional("function", function, 1);
		if (functionName.isEmpty()) throw invalid("function(...) names the patched function");
		final ArmrString name = string("function", functionName.get(0));
		if (name.toString().indexOf('.') < 0 || name.toString().indexOf('(') < 0) {
			throw invalid("function must be class.method(descriptor), not " + name);
		}
		final ArmrObject checksums = named("function", function, CHECKSUMS).get(CHECKSUMS);
		final Function armrFunction = new Function(name, checksums == null ? ArmrList.EMPTY : strings(CHECKSUMS, checksums));

		final Location location = readLocation();
		final Code code = readCode();
		return new ArmrRuleBuilderImpl<ArmrPatch>(b -> new ArmrPatchImpl(b, armrFunction, location)).addCode(code);
	}

	private Location readLocation() throws InvalidArmrRuleException {
		final String[] names = new String[ArmrPatchType.values().length];
		for (int i = 0; i < names.length; i++) names[i] = ArmrPatchType.values()[i].toString();
		final String declaration = takeOneOf(names);
		if (declaration == null) throw invalid("missing location, one of " + String.join(", ", names));
		final ArmrPatchType type = ArmrPatchType.fromName(declaration);
		final ArmrList parameters = take(declaration);

		final List<ArmrObject> target = positional(declaration, parameters, 1);
		switch (type) {
			case ENTRY:
			case EXIT:
				if (!target.isEmpty()) throw invalid(declaration + "() takes no target");
				break;
			case LINE:
			case INSTRUCTION:
				if (target.isEmpty()) throw invalid(declaration + "(...) takes a number");
				integer(declaration, target.get(0), 1, Integer.MAX_VALUE);
				break;
			case ERROR:
				if (target.isEmpty()) throw invalid(declaration + "(...) takes a class name");
				string(declaration, target.get(0));
				break;
			default:
				if (target.isEmpty() || string(declaration, target.get(0)).toString().indexOf('.') < 0) {
					throw invalid(declaration + "(...) takes class.member");
				}
				if (type.toString().startsWith("call") && target.get(0).toString().indexOf('(') < 0) {
					throw invalid(declaration + "(...) takes class.method(descriptor)");
				}
		}
		final ArmrObject occurrences = named(declaration, parameters, OCCURRENCES).get(OCCURRENCES);
		if (occurrences != null) {
			if (!(occurrences instanceof ArmrList)) throw invalid(OCCURRENCES + " must be a list of numbers");
			for (ArmrObject occurrence : elements((ArmrList) occurrences)) {
				integer(OCCURRENCES, occurrence, 1, Integer.MAX_VALUE);
			}
		}
		return new Location(type, newArmrList(target.toArray(new ArmrObject[0])),
				occurrences == null ? ArmrList.EMPTY : (ArmrList) occurrences);
	}

	private Code readCode() throws InvalidArmrRuleException {
		final ArmrList parameters = require(ArmrGeneralConstants.CODE_KEY.toString());
		final ArmrList source = take(ArmrGeneralConstants.SOURCE_CODE_KEY.toString());
		positional("code", parameters, 0);
		final Map<String, ArmrObject> values = named("code", parameters, ArmrGeneralConstants.LANGUAGE_KEY.toString(),
				ArmrGeneralConstants.IMPORTS_KEY.toString());
		final ArmrObject language = values.get(ArmrGeneralConstants.LANGUAGE_KEY.toString());
		if (language == null) throw invalid("code(...) names its language");
		final ArmrObject imports = values.get(ArmrGeneralConstants.IMPORTS_KEY.toString());
		final String text = source == null ? "" : source.get(0).toString();
		if (text.trim().isEmpty()) throw invalid("code block is empty");
		return new Code(constant("code language", language), imports == null ? ArmrList.EMPTY : strings("code imports", imports),
				new ArmrString(text));
	}

	static final class ArmrPatchImpl extends ArmrRuleImpl implements ArmrPatch {

		private final ArmrFunction function;
		private final ArmrLocation location;
		private final ArmrCode code;

		ArmrPatchImpl(ArmrRuleBuilderImpl<ArmrPatch> builder, ArmrFunction function, ArmrLocation location) {
			super(ArmrRuleType.PATCH, builder);
			this.function = function;
			this.location = location;
			this.code = builder.getCode();
		}

		@Override
		public ArmrFunction getFunction() {
			return function;
		}

		@Override
		public ArmrLocation getLocation() {
			return location;
		}

		@Override
		public ArmrCode getCode() {
			return code;
		}
	}

	private static final class Function implements ArmrFunction {

		private final ArmrString name;
		private final ArmrList checksums;

		Function(ArmrString name, ArmrList checksums) {
			this.name = name;
			this.checksums = checksums;
		}

		@Override
		public ArmrString getFunctionName() {
			return name;
		}

		@Override
		public ArmrList getChecksums() {
			return checksums;
		}

		@Override
		public String toString() {
			return name.toString();
		}
	}

	private static final class Location implements ArmrLocation {

		private final ArmrPatchType type;
		private final ArmrList target;
		private final ArmrList occurrences;

		Location(ArmrPatchType type, ArmrList target, ArmrList occurrences) {
			this.type = type;
			this.target = target;
			this.occurrences = occurrences;
		}

		@Override
		public ArmrPatchType getType() {
			return type;
		}

		@Override
		public ArmrList getTarget() {
			return target;
		}

		@Override
		public ArmrList getOccurrences() {
			return occurrences;
		}

		@Override
		public String toString() {
			final String list = target.toString();
			return type + "(" + list.substring(1, list.length() - 1) + ")";
		}
	}

	private static final class Code implements ArmrCode {

		private final ArmrConstant language;
		private final ArmrList imports;
		private final ArmrString sourceCode;

		Code(ArmrConstant language, ArmrList imports, ArmrString sourceCode) {
			this.language = language;
			this.imports = imports;
			this.sourceCode = sourceCode;
		}

		@Override
		public ArmrConstant getLanguage() {
			return language;
		}

		@Override
		public ArmrList getImports() {
			return imports;
		}

		@Override
		public ArmrString getSourceCode() {
			return sourceCode;
		}
	}
}
