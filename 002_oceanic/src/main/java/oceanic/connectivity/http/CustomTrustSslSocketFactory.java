/*
 * Builds an SSLSocketFactory whose trust decisions combine a trust store file, given by path and
 * password, with the JDK default trust store. create checks the file and the password, builds one
 * X509TrustManager from each store, and wraps both in a manager that tries the custom store first
 * and falls back to the default store for server certificates. The combined manager is installed
 * in a TLSv1.2 context, or in an "SSL" context where TLSv1.2 is unavailable, and that context's
 * socket factory is returned.
 */
package oceanic.connectivity.http;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oceanic.MessagesWhitelabel;
import oceanic.logger.Logger;

public class CustomTrustSslSocketFactory {

    /**
     * Creates an SSL socket factory that trusts the given trust store in addition to the
     * JDK default trust store.
     */
    public static SSLSocketFactory create(
            Logger logger,
            String trustStore,
            String trustStorePassword
    ) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        X509TrustManager tm = getTrustManager(logger, trustStore, trustStorePassword);
        return createSslSocketFactory(tm);
    }

    private static X509TrustManager getTrustManager(
            Logger logger,
            String trustStore,
            String trustStorePassword
    ) throws KeyStoreException {
        File oceanicTrustStoreFile = new File(trustStore);
        // The path must name an existing, readable regular file; a directory or a missing file
        // fails early with a KeyStoreException naming the path.
        if (!oceanicTrustStoreFile.exists() || !oceanicTrustStoreFile.isFile() ||
                !oceanicTrustStoreFile.canRead()) {
            throw new KeyStoreException("invalid trustStore file: " + trustStore);
        }

        // A null or empty password is rejected before any loading is attempted.
        if (trustStorePassword == null || trustStorePassword.length() == 0) {
            throw new KeyStoreException("invalid trustStorePassword: " + trustStorePassword);
        }

        return prepareOceanicTrustManagerFromCustomTrustStore(logger, trustStore, trustStorePassword);
    }

    /**
     * Creates a custom X509TrustManager, which adds the {@link MessagesWhitelabel#AGENT_NAME} ssl
     * keys to the default trust store
     */
    private static X509TrustManager prepareOceanicTrustManagerFromCustomTrustStore(
            final Logger logger,
            String oceanicTrustStore,
            String oceanicTrustPassword
    ) throws KeyStoreException {
        try {
            final X509TrustManager defaultTm;
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory use the JDK's default trust
                // material.
                tmf.init((KeyStore) null);
                defaultTm = extractX509TrustManager(tmf);
            }

            final X509TrustManager oceanicTm;
            {
                FileInputStream oceanicKeys = new FileInputStream(oceanicTrustStore);
                // The file is read with the platform's default keystore type, so it must be stored
                // in that format.
                KeyStore oceanicKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                oceanicKeyStore.load(oceanicKeys, oceanicTrustPassword.toCharArray());
                oceanicKeys.close();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(oceanicKeyStore);
                oceanicTm = extractX509TrustManager(tmf);
            }

            // In the combined manager, accepted issuers come only from the default store, and
            // client checks use only the default store.
            return new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // this is where we customize existing behavior.
                    // we may get an exception here if trust is failing
                    try {
                        logger.debug("Custom X509TrustManager is checking server trust based on " +
                                MessagesWhitelabel.AGENT_NAME + " trust store.");
                        // A chain the custom store accepts passes at once; otherwise the default
                        // store decides, and its CertificateException, if any, reaches the caller.
                        oceanicTm.checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        // we give one more chance using the JDK default trust store
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // delegate to JDK trust store
                    defaultTm.checkClientTrusted(chain, authType);
                }
            };
        } catch (Exception ex) {
            // Any failure while building either manager, such as an I/O error or a wrong password,
            // is rethrown as a KeyStoreException that keeps only the original message.
            throw new KeyStoreException("Error while configuring " + MessagesWhitelabel.AGENT_NAME +
                    " trustStore: " + ex.getMessage());
        }
    }

    private static SSLSocketFactory createSslSocketFactory(
            X509TrustManager trustManager
    ) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException oldJdkException) {
            // fall back where TLSv1.2 is not available
            sc = SSLContext.getInstance("SSL");
        }
        // No key managers are given, so the factory presents no client certificate; only the
        // combined trust manager decides whom to trust.
        sc.init(null, new TrustManager[]{ trustManager }, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * Picks the first X509TrustManager of the factory.
     */
    private static X509TrustManager extractX509TrustManager(
            TrustManagerFactory tmf
    ) throws KeyStoreException {
        // Returns the first X509 manager the factory yields and throws if it yields none.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }

}
