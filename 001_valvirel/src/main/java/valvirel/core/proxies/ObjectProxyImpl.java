package valvirel.core.proxies;

/**
 * Implemented by every generated proxy class: gives back the {@link ObjectProxy} its methods delegate to.
 */
public interface ObjectProxyImpl {
	ObjectProxy getProxy();
}
