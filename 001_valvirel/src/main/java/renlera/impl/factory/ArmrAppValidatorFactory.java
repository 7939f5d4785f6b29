package renlera.impl.factory;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.Validatable;
import renlera.java.InvalidArmrAppException;
import renlera.java.builder.ArmrAppBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrVersion;

public final class ArmrAppValidatorFactory {

	/**
	 * The ARMR versions this language implementation reads, as published in core.jar's manifest (ARMR-Versions).
	 */
	private static final List<ArmrVersion> SUPPORTED_VERSIONS = Arrays.asList(
			newArmrVersion(1, 0), newArmrVersion(1, 1), newArmrVersion(1, 2), newArmrVersion(1, 3),
			newArmrVersion(2, 0), newArmrVersion(2, 1), newArmrVersion(2, 2), newArmrVersion(2, 3), newArmrVersion(2, 4),
			newArmrVersion(2, 5), newArmrVersion(2, 6), newArmrVersion(2, 7), newArmrVersion(2, 8), newArmrVersion(2, 9),
			newArmrVersion(2, 10), newArmrVersion(2, 11), newArmrVersion(2, 12));

	private ArmrAppValidatorFactory() {
	}

	/**
	 * @param appValueList the parameters of {@code app(...)}: the app's name
	 * @param appDeclarations the app's declarations: {@code requires(version: ARMR/2.12)} and, optionally, {@code version(...)}
	 */
	public static Validatable<ArmrAppBuilder, InvalidArmrAppException> createAppValidator(ArmrList appValueList,
			Map<String, ArmrList> appDeclarations) {
		return () -> {
			if (appValueList.size().intValue() != 1 || !(appValueList.get(0) instanceof ArmrString)
					|| appValueList.get(0).toString().trim().isEmpty()) {
				throw new InvalidArmrAppException("app must be named by one non-empty string");
			}
			final ArmrString appName = (ArmrString) appValueList.get(0);
			final Map<String, ArmrList> declarations = new HashMap<>(appDeclarations);

			final ArmrList requires = declarations.remove(ArmrGeneralConstants.REQUIRES_KEY.toString());
			if (requires == null) {
				throw new InvalidArmrAppException("app \"" + appName + "\" is missing requires(version: ARMR/major.minor)");
			}
			final ArmrObject required = requires.size().intValue() == 1 && requires.get(0) instanceof ArmrNamedValue
					&& ArmrGeneralConstants.VERSION_KEY.equals(((ArmrNamedValue) requires.get(0)).getName())
					? ((ArmrNamedValue) requires.get(0)).getArmrObject() : null;
			final ArmrVersion version = required == null ? null : ArmrVersion.parse(required.toString());
			if (version == null) {
				throw new InvalidArmrAppException("app \"" + appName + "\" must declare requires(version: ARMR/major.minor)");
			}
			if (!SUPPORTED_VERSIONS.contains(version)) {
				throw new InvalidArmrAppException("app \"" + appName + "\" requires ARMR version " + version
						+ ", which is not supported; supported versions are " + SUPPORTED_VERSIONS);
			}

			final ArmrList appVersion = declarations.remove(ArmrGeneralConstants.VERSION_KEY.toString());
			if (appVersion != null && appVersion.size().intValue() != 1) {
				throw new InvalidArmrAppException("app \"" + appName + "\": version(...) takes one value");
			}
			if (!declarations.isEmpty()) {
				throw new InvalidArmrAppException("app \"" + appName + "\": unexpected declaration "
						+ declarations.keySet().iterator().next() + "(...)");
			}
			return new ArmrAppBuilder()
					.addAppName(appName)
					.addAppVersion(appVersion == null ? newArmrInteger(1) : appVersion.get(0))
					.addRequiredLanguageVersion(version);
		};
	}
}
