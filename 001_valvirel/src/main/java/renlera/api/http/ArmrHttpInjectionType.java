package renlera.api.http;

/**
 * What a {@code response-header-injection(headers | cookies)} rule protects.
 */
public enum ArmrHttpInjectionType {
	HEADERS,
	COOKIES;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
