/*
 * Builds request URLs by appending a route to the target's current destination, read again on each
 * call, so a destination switch applies to the next URL built. The three variants differ only in
 * the protocol handler they attach: none, so java.net picks one by scheme; the sun.net HTTP or
 * HTTPS handler; or a handler that installs a given SSLSocketFactory on HTTPS connections and can
 * bypass the JVM proxy settings. The private constructor keeps every subclass inside this class.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.https.Handler;

public abstract class UrlFactory {

    private UrlFactory() {
        // private constructor to limit subclasses to the ones in this class.
    }

    public abstract URL getUrl(String route) throws MalformedURLException;

    public static UrlFactory plainUrlFactory(final ApiConnectionTarget connectionTarget) {
        return new UrlFactory() {
            @Override
            public URL getUrl(String route) throws MalformedURLException {
                return new URL(connectionTarget.getCurrentDestination() + route);
            }
        };
    }

    static UrlFactory sunNetUrlFactory(
            final boolean isSecure,
            final ApiConnectionTarget connectionTarget
    ) {
        return new UrlFactory() {
            @Override
            public URL getUrl(String route) throws MalformedURLException {
                // With a null context URL the joined string must be absolute, and the given
                // handler then opens its connections.
                return new URL(
                        null,
                        connectionTarget.getCurrentDestination() + route,
                        isSecure ? new Handler() : new sun.net.www.protocol.http.Handler()
                );
            }
        };
    }

    static UrlFactory customSSLStoreFactory(
            final ApiConnectionTarget connectionTarget,
            final SSLSocketFactory sslSocketFactory,
            final boolean useJavaHttpProxy
    ) {
        // A missing factory is rejected here, when the URL factory is built, not when the first
        // connection is opened.
        if (sslSocketFactory == null) {
            throw new NullPointerException("sslSocketFactory should never be null");
        }
        return new UrlFactory() {
            @Override
            public URL getUrl(String route) throws MalformedURLException {
                // Each URL gets its own handler instance carrying the same socket factory and
                // proxy flag.
                return new URL(
                        null,
                        connectionTarget.getCurrentDestination() + route,
                        new CustomUrlConnectionHandler(sslSocketFactory, useJavaHttpProxy));
            }
        };
    }

    /**
     * Sets oceanic trust within URLConnection. Only support SSL trust, doesn't support
     * mutual authentication atm.
     */
    private static final class CustomUrlConnectionHandler extends sun.net.www.protocol.https.Handler {

        /**
         * Installed on every HTTPS connection this handler opens.
         */
        private final SSLSocketFactory sslSocketFactory;
        private final boolean useJavaHttpProxy;

        CustomUrlConnectionHandler(SSLSocketFactory sslSocketFactory, boolean useJavaHttpProxy) {
            super();
            this.sslSocketFactory = sslSocketFactory;
            this.useJavaHttpProxy = useJavaHttpProxy;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Without the proxy flag, connections go direct through Proxy.NO_PROXY.
            URLConnection urlConnection = useJavaHttpProxy ? super.openConnection(url) :
                    super.openConnection(url, Proxy.NO_PROXY);
            return customize(urlConnection);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            // The given proxy is used only when the flag is set; otherwise NO_PROXY replaces it.
            URLConnection urlConnection = useJavaHttpProxy ? super.openConnection(url, proxy) :
                    super.openConnection(url, Proxy.NO_PROXY);
            return customize(urlConnection);
        }

        private URLConnection customize(URLConnection conn) {
            // Connections that are not HTTPS are returned unchanged.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            return conn;
        }
    }
}
