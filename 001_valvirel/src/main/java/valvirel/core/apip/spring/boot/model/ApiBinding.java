package valvirel.core.apip.spring.boot.model;

/**
 * A route together with the handler it dispatches to.
 */
public final class ApiBinding {

	private final Route route;
	private final Handler handler;

	public ApiBinding(Route route, Handler handler) {
		this.route = route;
		this.handler = handler;
	}

	public Route getRoute() {
		return route;
	}

	public Handler getHandler() {
		return handler;
	}

}
