/*
 * Reads the optional trust store location and its password from agent properties. The password is
 * decrypted only when a trust store is set, and both values are exposed raw and as
 * "oceanic."-prefixed key=value strings.
 */
package oceanic.configuration;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;

public final class TrustStoreConfiguration {

    private final String trustStore;
    private final String trustStorePassword;

    static TrustStoreConfiguration fromProperties(AgentProperties properties, Encryption encryption) {
        String trustStore = properties.getValue(AgentProperty.TRUST_STORE);
        // Without a trust store the password property is never read or decrypted, so both fields
        // stay null and isConfigured returns false.
        if (trustStore == null) {
            return new TrustStoreConfiguration(
                null,
                null
            );
        }
        // The stored value is the result of decryptIfEncrypted, so the getter and property string
        // below carry that decrypted text.
        String trustStorePassword = encryption.decryptIfEncrypted(
            properties.getValue(AgentProperty.TRUST_STORE_PASSWORD)
        );
        return new TrustStoreConfiguration(trustStore, trustStorePassword);

    }
    
    private TrustStoreConfiguration(String trustStore, String trustStorePassword) {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public boolean isConfigured() {
        return getTrustStore() != null;
    }

    /**
     * Java string concatenation renders a null store as the text "null", so check isConfigured
     * before using this.
     */
    public String getTrustStoreProperty() {
        return "oceanic." + AgentProperty.TRUST_STORE.key() + "=" + getTrustStore();
    }

    public String getTrustStorePasswordProperty() {
        return "oceanic." + AgentProperty.TRUST_STORE_PASSWORD.key() + "=" + getTrustStorePassword();
    }
}
