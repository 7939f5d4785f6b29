package oceanic.connectivity;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS without certificate validation, for when the user turns ControllerSSLCertificateValidation off.
 */
public final class SSLUtils {
    private SSLUtils() {
    }

    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    public static SSLSocketFactory makeTrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, TRUST_ALL, new SecureRandom());
        return context.getSocketFactory();
    }

    private static volatile SSLSocketFactory trustAllSSLSocketFactory;

    /** Makes the agent's HTTPS connections accept any server certificate and host name; the JVM's defaults stay. */
    public static void disableSSLCertificateValidation() throws NoSuchAlgorithmException, KeyManagementException {
        trustAllSSLSocketFactory = makeTrustAllSSLSocketFactory();
    }

    /** Applies disableSSLCertificateValidation to one of the agent's connections; one with its own trust store keeps it. */
    static void acceptAnyCertificateIfDisabled(HttpURLConnection conn) {
        if (trustAllSSLSocketFactory != null && conn instanceof HttpsURLConnection) {
            HttpsURLConnection secureConn = (HttpsURLConnection) conn;
            if (secureConn.getSSLSocketFactory() == HttpsURLConnection.getDefaultSSLSocketFactory()) {
                secureConn.setSSLSocketFactory(trustAllSSLSocketFactory);
            }
            secureConn.setHostnameVerifier((hostname, session) -> true);
        }
    }
}
