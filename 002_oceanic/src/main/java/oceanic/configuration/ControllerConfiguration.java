/*
 * Builds the agent's controller settings from the parsed agent properties in one pass through
 * createFromProperties. That pass resolves the rules file, claims an instance identity file,
 * fingerprints the host, and then branches on whether an org id is set: a set org id leads to a
 * SaaS Portal connection, otherwise to a dedicated portal connection with controller and
 * Elasticsearch transports. A missing or invalid required value throws a ConfigurationException
 * during that pass, so construction stops at the first failing check. When shared properties are
 * enabled, the instance file is claimed through an exclusive file lock on a companion .lock file,
 * and the open handles are kept inside InstanceIdentityConfiguration.
 */
package oceanic.configuration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;

import oceanic.Messages;
import oceanic.MessagesWhitelabel;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.logger.Logger;
import oceanic.portal.ControllerUnavailableAction;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.utils.FilePathUtils;
import oceanic.utils.NetworkUtils;
import oceanic.utils.StringUtils;

/**
 * Controller specific configuration
 * <p>
 * Holds all controller specific configuration
 */
public class ControllerConfiguration {
    private static final String DEFAULT_RULES_FILENAME = "rules.armr";
    /**
     * Highest instance number tried in shared mode; together with the unnumbered first file, up to
     * 128 agents can share one properties file.
     */
    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;
    private final File rulesFile;
    private final InstanceIdentityConfiguration instanceIdentityConfiguration;
    private final NodeFingerprint nodeFingerprint;
    private final ControllerUnavailableAction controllerUnavailableAction;
    private final String controllerKey;
    private final NetworkConfiguration networkConfiguration;
    private final NodeCredentials startUpCredentials;

    public static ControllerConfiguration createFromProperties(Logger logger, File agentHome, File agentJar, AgentProperties properties, Encryption encryption)
            throws ConfigurationException {

        // Rules location and instance file are resolved before anything network-related, so a
        // directory given as the rules file, or an instance file that cannot be created, fails
        // here first.
        File rulesFile = parseRulesLocation(agentHome, properties);
        InstanceIdentityConfiguration instanceIdentity = resolveInstanceFile(logger, properties, agentHome);

        // The fingerprint combines the host's FQDN with the normalized agent home and agent jar
        // paths.
        String hostFqdn = NetworkUtils.getFqdn(logger);
        NodeFingerprint nodeFingerprint = new NodeFingerprint(
                hostFqdn,
                FilePathUtils.normalize(agentHome),
                FilePathUtils.normalize(agentJar));

        String orgId = properties.getValue(AgentProperty.ORG_ID);

        /*
            We use presence of org id property as a sign that the agent is connecting to the SaaS Portal,
            rather than a dedicated portal.
         */
        boolean isPortal = !StringUtils.isBlank(orgId);
        if (isPortal) {
            logger.debug(AgentProperty.ORG_ID.key() + " configured to " + orgId);
        }

        ControllerUnavailableAction controllerUnavailableAction = ControllerUnavailableAction.fromTextOrDefault(
                properties.getValue(AgentProperty.CONTROLLER_UNAVAILABLE_ACTION));

        String controllerKey = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.CONTROLLER_KEY));


        // Only one of the two parsers runs. With an org id set, only SaaS Portal settings are read
        // and validated, so dedicated-portal values such as the Elasticsearch host are never
        // checked, and the reverse holds without an org id.
        NetworkConfiguration networkConfiguration = isPortal ?
                new NetworkConfiguration(parsePortalConnectionConfiguration(logger, orgId, properties, encryption)):
                new NetworkConfiguration(parsePortalDedicatedConnectionConfiguration(logger, agentHome, properties, encryption));

        // Node id and password are passed on as read, with no check here.
        NodeCredentials startUpCredentials = parseStartUpCredentials(properties);

        return new ControllerConfiguration(rulesFile, instanceIdentity, nodeFingerprint,
                controllerUnavailableAction, controllerKey, networkConfiguration, startUpCredentials);
    }

    private ControllerConfiguration(
            File rulesFile,
            InstanceIdentityConfiguration instanceIdentityConfiguration,
            NodeFingerprint nodeFingerprint,
            ControllerUnavailableAction controllerUnavailableAction,
            String controllerKey,
            NetworkConfiguration networkConfiguartion,
            NodeCredentials startUpCredentials) {

        this.rulesFile = rulesFile;
        this.instanceIdentityConfiguration = instanceIdentityConfiguration;
        this.nodeFingerprint = nodeFingerprint;
        this.controllerUnavailableAction = controllerUnavailableAction;
        this.controllerKey = controllerKey;
        this.networkConfiguration = networkConfiguartion;
        this.startUpCredentials = startUpCredentials;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    public InstanceIdentityConfiguration getInstanceIdentityConfiguration() {
        return instanceIdentityConfiguration;
    }

    /**
     * Exposes only the file; the lock handles inside InstanceIdentityConfiguration have no
     * accessor.
     */
    public File getInstanceIdentityFile() {
        return instanceIdentityConfiguration.file;
    }

    public NodeFingerprint getNodeFingerprint() {
        return nodeFingerprint;
    }

    public ControllerUnavailableAction getControllerUnavailableAction() {
        return controllerUnavailableAction;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public NodeCredentials getStartUpCredentials() {
        return startUpCredentials;
    }

    private static File parseRulesLocation(File agentHome, AgentProperties properties) throws ConfigurationException {
        String rulesFileName = properties.getValue(AgentProperty.RULES_LOCAL);
        // A blank value means agentHome/rules.armr; any other value is used as the path itself, so
        // a relative value such as "custom.armr" resolves against the process working directory
        // rather than agentHome.
        File rulesFile = StringUtils.isBlank(rulesFileName) ? new File(agentHome, DEFAULT_RULES_FILENAME) : new File(rulesFileName);
        // Only a directory is rejected; a path that does not exist yet passes, because isDirectory
        // is false for it.
        verifyNotDirectory(rulesFile);
        return rulesFile;
    }

    /**
     * Gathers the configuration for connecting to the SaaS Portal.
     */
    static ConnectionConfigurationPortal parsePortalConnectionConfiguration(Logger logger, String orgId, AgentProperties properties, Encryption encryption)
            throws ConfigurationException {
        // Logs an info line for each not-needed property the user set explicitly, before any of
        // the parsing below can fail.
        unusedPropertyWarnings(logger, properties, AgentPropertiesImpl.NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL);

        TrustStoreConfiguration trustStoreConfig = TrustStoreConfiguration.fromProperties(properties, encryption);

        String portalHost = properties.getValue(AgentProperty.CONTROLLER_HOST);
        String portalPortString = properties.getValue(AgentProperty.CONTROLLER_PORT);
        int portalPort;
        // A blank port falls back to 443, and "abc" throws here. A number outside 1–65535, such as
        // 70000, parses fine and is rejected later by HttpEndpointConfiguration.create.
        if (StringUtils.isBlank(portalPortString)) {
            portalPort = 443;
        } else {
            try {
                portalPort = Integer.parseInt(portalPortString);
            } catch (NumberFormatException e) {
                throw new ConfigurationException("Web Portal is not configured correctly. Invalid port is specified.");
            }
        }
        // Secure defaults to true, as do host alternatives and server certificate validation
        // below; the two HTTP flags default to false.
        boolean portalConnectionSecure = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);

        // Host and port range checks happen inside create, after the trust store has been parsed,
        // so trust store errors are reported first.
        HttpEndpointConfiguration portalEndpoint = HttpEndpointConfiguration.create(
                logger, "Web Portal", portalHost, portalPort, portalConnectionSecure);

        // AWS keys are required on this path only; a missing key aborts the whole configuration.
        AwsKeys awsKeys = parseAwsKeys(properties);
        boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
        boolean useSunNetHttp = properties.getBooleanOrFalse(AgentProperty.USE_SUN_NET_HTTP);
        boolean validateServerCert = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION);

        return new ConnectionConfigurationPortal(
                portalEndpoint,
                awsKeys,
                orgId,
                properties.getBooleanOrTrue(AgentProperty.CONTROLLER_HOST_ALTERNATIVES),
                useJavaHttpProxy,
                useSunNetHttp,
                validateServerCert,
                trustStoreConfig);
    }

    private static ConnectionConfigurationPortalDedicated parsePortalDedicatedConnectionConfiguration(Logger logger, File agentHome, AgentProperties properties, Encryption encryption)
            throws ConfigurationException {

        // The two transports get different EndpointProperties constants and numbers: 48080 for the
        // portal and 49200 for Elasticsearch.
        HttpTransportConfiguration connectionConfig = HttpTransportConfiguration.createTransportFromProperties(
                logger, properties, EndpointProperties.PORTAL, 48080);

        HttpTransportConfiguration elasticsearchConnectionConfig = HttpTransportConfiguration.createTransportFromProperties(
                logger, properties, EndpointProperties.ELASTIC_SEARCH, 49200);

        ElasticsearchCredentials elasticsearchCredentials = parseElasticsearchCredentials(properties, encryption);

        TrustStoreConfiguration trustStoreConfiguration = TrustStoreConfiguration.fromProperties(properties, encryption);

        String indexName = properties.getValue(AgentProperty.ELASTICSEARCH_INDEX);

        boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
        // Here the flag defaults to true, whereas the SaaS Portal path defaults it to false.
        boolean useSunNetHttp = properties.getBooleanOrTrue(AgentProperty.USE_SUN_NET_HTTP);

        return new ConnectionConfigurationPortalDedicated(
                connectionConfig,
                elasticsearchConnectionConfig,
                elasticsearchCredentials,
                trustStoreConfiguration,
                indexName,
                RelayConfiguration.fromProperties(agentHome, properties),
                useJavaHttpProxy,
                useSunNetHttp);
    }

    private static NodeCredentials parseStartUpCredentials(AgentProperties properties) {
        return new NodeCredentials(properties.getValue(AgentProperty.NODE_ID), properties.getValue(AgentProperty.NODE_PASSWORD));
    }

    private static InstanceIdentityConfiguration resolveInstanceFile(Logger logger, AgentProperties properties, File agentHome)
            throws ConfigurationException {

        // Instance files sit beside the properties file and reuse its name with a prefix. With
        // /opt/a/agent.properties the candidates are /opt/a/instance.agent.properties, then
        // instance2.agent.properties and so on. Without a properties file, agentHome and the
        // default file name are used.
        File instancePropertiesFileFolder = getInstancePropertiesFileFolder(properties, agentHome);
        String instancePropertiesFileName = getInstancePropertiesFilename(properties, agentHome);

        File firstInstanceFile = new File(instancePropertiesFileFolder, "instance." + instancePropertiesFileName);
        // When sharing is off, the first file is returned without creating it or taking a lock,
        // and the three handle fields stay null.
        if (!properties.getBooleanOrFalse(AgentProperty.SHARED_PROPERTIES)) {
            return new InstanceIdentityConfiguration(firstInstanceFile, null, null, null);
        }

        // Candidates are tried in order and the first one whose lock file can be locked wins. An
        // instance file that cannot be created throws at once instead of moving on to the next
        // number.
        InstanceIdentityConfiguration firstResult = tryLock(logger, firstInstanceFile);
        if (firstResult != null) {
            return firstResult;
        }

        for (int i = 2; i <= SHARED_INSTANCE_NUMBER_LIMIT; i++) {
            File nextInstanceFile = new File(instancePropertiesFileFolder,  "instance" + i + "." + instancePropertiesFileName);
            InstanceIdentityConfiguration nextResult = tryLock(logger, nextInstanceFile);
            if (nextResult != null) {
                return nextResult;
            }
        }

        // Reached only when all 128 candidates are held by others or their lock attempts failed.
        throw new ConfigurationException(Messages.sharedPropertiesLimit(SHARED_INSTANCE_NUMBER_LIMIT));
   }

    /**
     * Keeps the chosen instance file together with the open RandomAccessFile, its channel and the
     * FileLock. Closing the channel would release the lock, so these references must stay open for
     * the lock to stay in force; this class never closes them.
     */
    public static final class InstanceIdentityConfiguration {
        private final File file;
        private final RandomAccessFile raf;
        private final FileChannel lockedFileChannel;
        private final FileLock fileLock;

        InstanceIdentityConfiguration(File file, RandomAccessFile raf, FileChannel lockedFileChannel, FileLock fileLock) {
            this.file = file;
            this.raf = raf;
            this.lockedFileChannel = lockedFileChannel;
            this.fileLock = fileLock;
        }
    }

    private static File getInstancePropertiesFileFolder(AgentProperties properties, File agentHome) {
        return properties.propertiesFile() == null ? agentHome : properties.propertiesFile().getParentFile();
    }

    private static String getInstancePropertiesFilename(AgentProperties properties, File agentHome) {
        return properties.propertiesFile() == null ? MessagesWhitelabel.DEFAULT_PROPERTIES_FILENAME : properties.propertiesFile().getName();
    }

    private static AwsKeys parseAwsKeys(AgentProperties properties) throws ConfigurationException {
        String accessKey = properties.getValue(AgentProperty.AWS_ACCESS_KEY);
        String secretKey = properties.getValue(AgentProperty.AWS_SECRET_KEY);

        // The access key is checked before the secret key, so when both are blank only the access
        // key message appears. The region is passed through without a check.
        if (StringUtils.isBlank(accessKey)) {
            throw new ConfigurationException(Messages.AWS_ACCESS_KEY_IS_MANDATORY);
        }
        if (StringUtils.isBlank(secretKey)) {
            throw new ConfigurationException(Messages.AWS_SECRET_KEY_IS_MANDATORY);
        }

        return new AwsKeys(accessKey,
                secretKey,
                properties.getValue(AgentProperty.AWS_REGION));
    }

    private static ElasticsearchCredentials parseElasticsearchCredentials(AgentProperties properties, Encryption encryption)
    {
        String elasticUsername = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.ELASTICSEARCH_USERNAME));
        String elasticPassword = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.ELASTICSEARCH_PASSWORD));
        // Username and password go through decryptIfEncrypted; the key is read as stored.
        String elasticKey = properties.getValue(AgentProperty.ELASTICSEARCH_KEY);

        return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
    }

    private static void verifyNotDirectory(File file) throws ConfigurationException {
        if (!file.isDirectory()) {
            return;
        }

        throw new ConfigurationException(Messages.instanceConfigurationShouldBeFile(
                FilePathUtils.normalize(file)));
    }

    private static InstanceIdentityConfiguration tryLock(Logger logger, File file) throws ConfigurationException {
        // The instance file itself is created if missing. A failure here propagates as a
        // ConfigurationException, unlike failures on the lock file below, which only make this
        // candidate count as taken.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new ConfigurationException(Messages.failedToCreateInstanceFile(file.getPath()), e);
            }
        }

        try {
            // The lock is taken on a separate file named after the instance file plus ".lock", for
            // example instance2.agent.properties.lock, not on the instance file itself.
            File lockFile = new File(file.getAbsolutePath() + ".lock");

            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }

            // The locked flag drives both finally blocks. On every path except a successful lock,
            // the channel and then the file are closed; on success both stay open for the returned
            // object.
            boolean locked = false;
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            try {
                FileChannel lockedChannel = raf.getChannel();
                try {
                    // tryLock returns null without waiting when another process holds the lock, so
                    // the caller moves on to the next number.
                    FileLock fileLock = lockedChannel.tryLock();
                    if (fileLock != null) {
                        locked = true;
                        return new InstanceIdentityConfiguration(file, raf, lockedChannel, fileLock);
                    }
                } finally {
                    if (!locked) {
                        lockedChannel.close();
                    }
                }
            } finally {
                if (!locked) {
                    raf.close();
                }
            }
        } catch (IOException failed) {
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: " + failed.getMessage());
        } catch (OverlappingFileLockException ofle) {
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by OverlappingFileLockException: " + ofle.getMessage());
        }
        // Null means this candidate is taken or could not be locked.
        return null;
    }

    private static void unusedPropertyWarnings(Logger logger, AgentProperties properties, Collection<AgentProperty> unusedProperties) {
        for (AgentProperty property : unusedProperties) {
            // Only values the user set explicitly trigger the message, so defaults for these
            // properties stay silent.
            if (properties.isSpecifiedByUser(property)) {
                logger.info(Messages.unusedProperty(property));
            }
        }
    }
}
