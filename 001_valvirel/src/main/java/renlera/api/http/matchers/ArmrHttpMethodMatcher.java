package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * An http method allowed by an {@code input-validation(method, matchers: [get, post])} rule.
 */
public enum ArmrHttpMethodMatcher implements ArmrObject {
	GET,
	HEAD,
	POST,
	PUT,
	DELETE,
	CONNECT,
	OPTIONS,
	TRACE,
	PATCH;

	/** @return the http method name, e.g. GET */
	public ArmrConstant getName() {
		return new ArmrConstant(name());
	}

	/** @return the matcher of that name, or null */
	public static ArmrHttpMethodMatcher fromName(String name) {
		for (ArmrHttpMethodMatcher matcher : values()) {
			if (matcher.toString().equals(name)) return matcher;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
