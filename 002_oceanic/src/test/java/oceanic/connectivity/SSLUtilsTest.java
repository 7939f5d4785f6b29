package oceanic.connectivity;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class SSLUtilsTest {

    @Test
    void turningControllerCertificateValidationOffLeavesTheHostApplicationsConnectionsAlone() throws Exception {
        final SSLSocketFactory jvmFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        final HostnameVerifier jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLUtils.disableSSLCertificateValidation();
        assertSame(jvmFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(jvmVerifier, HttpsURLConnection.getDefaultHostnameVerifier());

        final HttpsURLConnection agentConnection = (HttpsURLConnection) new URL("https://controller.invalid/").openConnection();
        HttpURLConnectionUtils.customizeConnection(agentConnection);
        assertNotSame(jvmFactory, agentConnection.getSSLSocketFactory());
        assertTrue(agentConnection.getHostnameVerifier().verify("another.host", null));
    }
}
