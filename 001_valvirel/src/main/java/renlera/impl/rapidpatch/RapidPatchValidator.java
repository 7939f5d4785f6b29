package renlera.impl.rapidpatch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.java.builder.RapidPatchBuilder;

import java.util.Base64;
import java.util.Map;

/**
 * <pre>
 * rapidpatch("name"):
 *   class(name: "com/example/Foo"):
 *     base64 of the gzipped class patch file (valvirel.core.patch.cg.patchfile.ClassPatch)
 *   endclass
 * endrapidpatch
 * </pre>
 */
public class RapidPatchValidator extends ArmrRuleValidator<RapidPatch> {

	private static final String NAME = "name";

	public RapidPatchValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected RapidPatchBuilder createBuilder() throws InvalidArmrRuleException {
		final ArmrList classes = take("classes");
		if (classes == null) throw invalid("a rapid patch holds at least one class(...) declaration");
		final RapidPatchBuilder builder = new RapidPatchBuilder();
		for (ArmrObject declaration : elements(classes)) {
			// (parameters, body) as the parser pairs them
			final ArmrList parameters = (ArmrList) ((ArmrList) declaration).get(0);
			final String body = ((ArmrList) declaration).get(1).toString().replaceAll("\\s", "");
			positional("class", parameters, 0);
			final ArmrObject name = named("class", parameters, NAME).get(NAME);
			if (name == null) throw invalid("class(...) takes the class name");
			final ArmrString className = string("class name", name);
			try {
				if (Base64.getDecoder().decode(body).length == 0) throw invalid("class " + className + " has an empty body");
			} catch (IllegalArgumentException e) {
				throw invalid("the body of class " + className + " is not base64: " + e.getMessage());
			}
			builder.addRapidPatchClass(new RapidPatchClassImpl(className, new ArmrString(body)));
		}
		return builder;
	}

	private static final class RapidPatchClassImpl implements RapidPatchClass {

		private final ArmrString name;
		private final ArmrString bodyBase64;

		RapidPatchClassImpl(ArmrString name, ArmrString bodyBase64) {
			this.name = name;
			this.bodyBase64 = bodyBase64;
		}

		@Override
		public ArmrString getName() {
			return name;
		}

		@Override
		public ArmrString getBodyBase64() {
			return bodyBase64;
		}

		@Override
		public String toString() {
			return "class(name: \"" + name + "\")";
		}
	}
}
