package renlera.api.http;

/**
 * What an http rule protects; the rule declares it by name, e.g. {@code xss(...)} or {@code csrf(...)}.
 */
public enum ArmrHttpFeaturePattern {
	INPUT_VALIDATION,
	XSS,
	CSRF,
	SET_HEADERS,
	SESSION_FIXATION,
	RESPONSE_HEADER_INJECTION,
	OPEN_REDIRECT;

	/** @return the feature of that declaration name, or null */
	public static ArmrHttpFeaturePattern fromName(String name) {
		for (ArmrHttpFeaturePattern feature : values()) {
			if (feature.toString().equals(name)) return feature;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase().replace('_', '-');
	}
}
