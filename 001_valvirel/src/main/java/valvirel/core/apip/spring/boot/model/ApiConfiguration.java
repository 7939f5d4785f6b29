package valvirel.core.apip.spring.boot.model;

import java.util.List;

/**
 * The APIs of one Spring Boot application: every route bound to the controller method that handles it.
 */
public final class ApiConfiguration {

	private static final String FRAMEWORK = "spring-boot";
	private static final String API_TYPE = "rest";

	private final List<ApiBinding> bindings;

	public ApiConfiguration(List<ApiBinding> bindings) {
		this.bindings = bindings;
	}

	public List<ApiBinding> getBindings() {
		return bindings;
	}

	public String getFramework() {
		return FRAMEWORK;
	}

	public String getApiType() {
		return API_TYPE;
	}

}
