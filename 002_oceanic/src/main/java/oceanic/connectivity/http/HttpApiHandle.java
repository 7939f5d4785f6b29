/*
 * Pairs a connection target with the UrlFactory that turns routes into URLs against the target's
 * current destination. One create overload takes an SSLSocketFactory and builds the custom-trust
 * URL factory; the other chooses between the sun.net protocol handlers and plain java.net URLs.
 * The constructor is private, so instances come only from these factory methods.
 */
package oceanic.connectivity.http;

import javax.net.ssl.SSLSocketFactory;

public final class HttpApiHandle {

    private final ApiConnectionTarget connectionTarget;
    private final UrlFactory urlFactory;

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static HttpApiHandle create(
            ApiConnectionTarget target,
            SSLSocketFactory sslSocketFactory,
            boolean useJavaHttpProxy,
            boolean useSunNetHttp  // not used
    ) {
        UrlFactory urlFactory = UrlFactory.customSSLStoreFactory(
                target,
                sslSocketFactory,
                useJavaHttpProxy);

        return new HttpApiHandle(target, urlFactory);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static HttpApiHandle create(
            boolean isSecure,
            ApiConnectionTarget target,
            boolean useJavaHttpProxy,
            boolean useSunNetHttp
    ) {
        // With the sun.net flag set, isSecure picks the HTTPS or HTTP handler; otherwise the URL's
        // own scheme decides.
        UrlFactory urlFactory = useSunNetHttp ? UrlFactory.sunNetUrlFactory(isSecure, target) :
                UrlFactory.plainUrlFactory(target);
        return new HttpApiHandle(target, urlFactory);
    }

    private HttpApiHandle(ApiConnectionTarget connectionTarget, UrlFactory urlFactory) {
        this.connectionTarget = connectionTarget;
        this.urlFactory = urlFactory;
    }

    public ApiConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    public UrlFactory getUrlFactory() {
        return urlFactory;
    }
}
