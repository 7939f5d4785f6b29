package valvirel.core.apip.spring.boot.model;

import java.util.List;

/**
 * The controller method that handles a route.
 */
public final class Handler {

	private final String simpleHandlerName;
	private final String handlerName;
	private final String methodDescriptor;
	private final List<HandlerParameter> parameters;

	/**
	 * @param methodDescriptor internal class name, method name and descriptor, as in {@code a/B.m(I)V}
	 */
	public Handler(String simpleHandlerName, String handlerName, String methodDescriptor, List<HandlerParameter> parameters) {
		this.simpleHandlerName = simpleHandlerName;
		this.handlerName = handlerName;
		this.methodDescriptor = methodDescriptor;
		this.parameters = parameters;
	}

	public String getSimpleHandlerName() {
		return simpleHandlerName;
	}

	public String getMethodDescriptor() {
		return methodDescriptor;
	}

	public List<HandlerParameter> getParameters() {
		return parameters;
	}

}
