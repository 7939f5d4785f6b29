package valvirel.core.apip.spring.boot.model;

/**
 * A parameter of a handler method and where its value comes from.
 */
public final class HandlerParameter {

	private final String name;
	private final ParameterSource source;
	private final String modelTypeName;

	public HandlerParameter(String name, ParameterSource source, String modelTypeName) {
		this.name = name;
		this.source = source;
		this.modelTypeName = modelTypeName;
	}

	public ParameterSource getSource() {
		return source;
	}

	public String getModelTypeName() {
		return modelTypeName;
	}

}
