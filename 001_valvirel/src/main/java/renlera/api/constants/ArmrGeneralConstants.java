package renlera.api.constants;

import renlera.api.ArmrConstant;

/** Names used by every rule type. */
public final class ArmrGeneralConstants {

	private ArmrGeneralConstants() {
	}

	public static final ArmrConstant SOURCE_CODE_KEY = new ArmrConstant("source-code");
	public static final ArmrConstant ANY_KEY = new ArmrConstant("any");
	public static final ArmrConstant CODE_KEY = new ArmrConstant("code");
	public static final ArmrConstant JAVA_KEY = new ArmrConstant("java");
	public static final ArmrConstant LANGUAGE_KEY = new ArmrConstant("language");
	public static final ArmrConstant IMPORTS_KEY = new ArmrConstant("imports");
	public static final ArmrConstant OS_KEY = new ArmrConstant("os");
	public static final ArmrConstant METADATA_KEY = new ArmrConstant("metadata");
	public static final ArmrConstant INPUT_KEY = new ArmrConstant("input");
	public static final ArmrConstant API_KEY = new ArmrConstant("api");
	public static final ArmrConstant MESSAGE_KEY = new ArmrConstant("message");
	public static final ArmrConstant SEVERITY_KEY = new ArmrConstant("severity");
	public static final ArmrConstant LOG_KEY = new ArmrConstant("log");
	public static final ArmrConstant STACKTRACE_KEY = new ArmrConstant("stacktrace");
	public static final ArmrConstant REQUIRES_KEY = new ArmrConstant("requires");
	public static final ArmrConstant VERSION_KEY = new ArmrConstant("version");
}
