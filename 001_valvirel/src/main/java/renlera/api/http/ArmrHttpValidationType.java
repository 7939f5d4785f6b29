package renlera.api.http;

/**
 * What an {@code input-validation(...)} rule validates.
 */
public enum ArmrHttpValidationType {
	PARAMETERS,
	HEADERS,
	COOKIES,
	METHOD;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
