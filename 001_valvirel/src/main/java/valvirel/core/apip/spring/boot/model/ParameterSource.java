package valvirel.core.apip.spring.boot.model;

/**
 * Where a handler parameter takes its value from: the source (as {@code requestParameter}, {@code header},
 * {@code requestBody}), its details (the name of the parameter, header, cookie, ... or null), whether it is
 * required and its default value.
 */
public final class ParameterSource {

	/** The parameter is resolved by an argument resolver that discovery does not know. */
	public static final ParameterSource UNKNOWN = new ParameterSource("unknown", null, false, null);

	/** No argument resolver supports the parameter. */
	public static final ParameterSource NOT_FOUND = new ParameterSource("notFound", null, false, null);

	private final String source;
	private final String details;
	private final boolean required;
	private final String defaultValue;

	public ParameterSource(String source, String details, boolean required, String defaultValue) {
		this.source = source;
		this.details = details;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public String getSource() {
		return source;
	}

	public String getDetails() {
		return details;
	}

}
