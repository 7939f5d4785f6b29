package renlera.api.constants;

import renlera.api.ArmrConstant;

/** Names of the http rule. */
public final class ArmrHttpConstants {

	private ArmrHttpConstants() {
	}

	public static final ArmrConstant REQUEST_KEY = new ArmrConstant("request");
	public static final ArmrConstant PATHS_KEY = new ArmrConstant("paths");
	public static final ArmrConstant EXCLUDE_KEY = new ArmrConstant("exclude");
	public static final ArmrConstant HOSTS_KEY = new ArmrConstant("hosts");
	public static final ArmrConstant EXCLUDE_SUBDOMAINS_KEY = new ArmrConstant("exclude-subdomains");
	public static final ArmrConstant POLICY_KEY = new ArmrConstant("policy");
	public static final ArmrConstant STRICT_KEY = new ArmrConstant("strict");
	public static final ArmrConstant SYNCHRONIZED_TOKENS_KEY = new ArmrConstant("synchronized-tokens");
	public static final ArmrConstant SAME_ORIGIN_KEY = new ArmrConstant("same-origin");
	public static final ArmrConstant TARGETS_KEY = new ArmrConstant("targets");
	public static final ArmrConstant MATCHERS_KEY = new ArmrConstant("matchers");
	public static final ArmrConstant REGEX_KEY = new ArmrConstant("regex");
}
