package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * The parameters of a feature declaration: {@code csrf(synchronized-tokens, exclude: ["/login"])},
 * {@code xss(policy: strict)}, {@code open-redirect(hosts: ["example.com"], exclude-subdomains: true)}.
 */
public interface ArmrHttpConfiguration {

	/** @return the first, unnamed parameter (e.g. the csrf algorithm), or null */
	ArmrConstant getAlgorithm();

	/** @return the named parameters */
	ArmrList getConfigMap();

	/** @return the {@code hosts} parameter, empty if none */
	ArmrList getHosts();

	/** @return the {@code exclude-subdomains} parameter of an open-redirect rule, false if not given */
	ArmrBoolean shouldExcludeSubdomains();
}
