/*
 * Chooses and installs the SSL socket factory for an HTTPS connection. initializeTls picks TLSv1.2
 * when the JVM offers it and otherwise the default context name, then logs whether initializeTls12
 * managed to set a factory. Certificate validation and the trust store configuration decide which
 * factory is built.
 */
package oceanic.connectivity.aws;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.SSLUtils;
import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.logger.Logger;

public final class Tls12Utils {

	public static final String TLS_V1_2 = "TLSv1.2";
	private static final String DEFAULT = "Default";

	/**
	 * Null means not yet probed; the first call to isTls12Supported stores the result for all
	 * later calls.
	 */
	@SuppressWarnings("RedundantFieldInitialization")
	private static Boolean isTls12Supported = null;

	public static boolean isTls12Supported() {
		if (isTls12Supported == null) {
			try {
				// Only probes availability, and the returned context is discarded.
				SSLContext.getInstance(TLS_V1_2);
				isTls12Supported = Boolean.TRUE;
			}
			catch (NoSuchAlgorithmException ignore) {
				isTls12Supported = Boolean.FALSE;
			}
		}
		return isTls12Supported;
	}

	/**
	 * Forces use of TLSv1.2 if possible, otherwise uses default SSLContext.
	 */
	static void initializeTls(
			final Logger logger,
			final HttpsURLConnection secureConn,
			final boolean validateServerCert,
			final TrustStoreConfiguration trustStoreConfig) {
		final String algo = isTls12Supported() ? TLS_V1_2 : DEFAULT;
        if (initializeTls12(logger, secureConn, algo, validateServerCert, trustStoreConfig)) {
            logger.debug(String.format(
            	"Forcing %s was successful, validateServerCert=%s",
            	algo,
            	validateServerCert));
        } else {
            logger.debug(String.format(
            	"Forcing %s has failed",
            	algo));
        }
    }

    /**
     * Sets up support for TLSv1.2 to be used by the given connection.
     *
     * @param secureConn  the connection to set up support to force TLS v1.2.
     * @return <code>true</code> if support for TLS v1.2 could be obtained, <code>false</code> otherwise.
     */
    private static boolean initializeTls12(
    		final Logger logger,
    		final HttpsURLConnection secureConn,
    		final String algo,
            final boolean validateServerCert,
            final TrustStoreConfiguration trustStoreConfig) {
        try {
        	final SSLSocketFactory factory;
        	// With validation off, the trust store configuration is ignored. The algo value
        	// matters only in the last branch and in the log messages.
        	if (!validateServerCert) {
        		factory = SSLUtils.makeTrustAllSSLSocketFactory();
        	} else if (trustStoreConfig.isConfigured()) {
            	factory = CustomTrustSslSocketFactory.create(
            			logger,
            			trustStoreConfig.getTrustStore(),
            			trustStoreConfig.getTrustStorePassword());
            } else {
         		// Init with null key and trust managers uses the JVM defaults.
         		SSLContext sslContext = SSLContext.getInstance(algo);
                sslContext.init(null, null, new SecureRandom());
                factory = sslContext.getSocketFactory();
            }

            // Reached only when a factory was built. On any caught exception the connection keeps
            // its existing factory and false is returned.
            secureConn.setSSLSocketFactory(factory);
            return true;
        } catch (final NoSuchAlgorithmException e) {
            logger.warning(String.format("Algorithm %s is not supported by the JVM: %s",
            		algo, e));
        } catch (final KeyManagementException e) {
            logger.warning(String.format("Key management exception when initializing %s: %s",
            		algo, e));
        } catch (KeyStoreException e) {
			logger.warning(String.format("Key store exception when initializing %s: %s",
					algo, e));
		}
        return false;
    }
}
