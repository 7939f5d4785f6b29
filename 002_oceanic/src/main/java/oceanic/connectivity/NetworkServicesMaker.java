/*
 * Builds the NetworkServices bundle an agent uses to reach its backend, choosing from the
 * NetworkConfiguration between a portal setup and a dedicated controller-plus-Elasticsearch setup.
 * Each path turns endpoint settings into HttpApiHandle objects, then feeds their URL factories
 * into a transporter factory. It wraps the events transporter in an EventSender and packages
 * connection target, message transporter, events transporter and sender together. The dedicated
 * path also launches a local relay through RelayStarter before returning, and is the only path
 * that uses the agent jar filename.
 */
package oceanic.connectivity;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import oceanic.Messages;
import oceanic.configuration.ConnectionConfigurationPortal;
import oceanic.configuration.ConnectionConfigurationPortalDedicated;
import oceanic.configuration.HttpEndpointConfiguration;
import oceanic.configuration.NetworkConfiguration;
import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.dedicated.PortalDedicatedTransporters;
import oceanic.connectivity.event.ElasticsearchEventSender;
import oceanic.connectivity.event.EventSender;
import oceanic.connectivity.event.PortalEventSender;
import oceanic.connectivity.http.ApiConnectionTarget;
import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.connectivity.http.HttpApiHandle;
import oceanic.connectivity.portal.PortalTransporters;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.privileges.SimplePrivilegedContext;

/**
 * Holds only static factory methods and no state.
 */
public class NetworkServicesMaker {
    
    public static NetworkServices createNetworkServices(Logger logger, NetworkConfiguration networkConfiguration,
            SimplePrivilegedContext privilegedContext, String agentJarFilename) throws ControllerException {
        // usesPortal decides the whole setup; agentJarFilename is passed on only to the dedicated
        // branch, where a relay may be launched from that jar.
        return networkConfiguration.usesPortal()
                ? createPortalServices(logger, networkConfiguration.getPortalConfiguration(), privilegedContext)
                : createPortalDedicatedServices(logger, networkConfiguration.getPortalDedicatedConfiguration(),
                        privilegedContext, agentJarFilename);
    }

    private static NetworkServices createPortalServices(Logger logger,
            ConnectionConfigurationPortal portalConfiguration, SimplePrivilegedContext privilegedContext)
            throws ControllerException {
        // The portal handle gets only the secure flag and no custom SSLSocketFactory; certificate
        // validation and the trust store are handed to PortalTransporters instead.
        HttpApiHandle apiHandle = createConnectionToPortal(portalConfiguration);
        PortalTransporters transporters = PortalTransporters.make(logger, apiHandle.getUrlFactory(),
                                                                  portalConfiguration.getOrgId(), "Web Portal",
                                                                  portalConfiguration.getAwsKeys(), privilegedContext,
                                                                  portalConfiguration.useJavaHttpProxy(),
                                                                  portalConfiguration.validateServerCert(),
                                                                  portalConfiguration.getTrustStoreConfig());
        // The sender and the returned bundle share the same portalEventsTransporter instance.
        EventSender eventSender = new PortalEventSender(transporters.portalEventsTransporter, logger);
        return new NetworkServices(apiHandle.getConnectionTarget(), transporters.portalMessageTransporter,
                                   transporters.portalEventsTransporter, eventSender);
    }
    
    private static NetworkServices createPortalDedicatedServices(Logger logger,
            ConnectionConfigurationPortalDedicated portalDedicated, SimplePrivilegedContext privilegedContext, String agentJarFilename) throws ControllerException {
        // Controller and Elasticsearch get separate handles built from the same trust store, proxy
        // and sun.net HTTP settings; each gets a custom SSLSocketFactory or not depending on
        // whether its own endpoint is secure.
        HttpApiHandle controllerHandle = createConnectionTo(logger,
                                                            portalDedicated.getControllerConnection().getAgentTargetEndpoint(),
                                                            portalDedicated.getTrustStoreConfiguration(),
                                                            portalDedicated.useJavaHttpProxy(),
                                                            portalDedicated.useSunNetHttp());
        HttpApiHandle elasticsearchHandle = createConnectionTo(logger,
                                                               portalDedicated.getEventsConnection().getAgentTargetEndpoint(),
                                                               portalDedicated.getTrustStoreConfiguration(),
                                                               portalDedicated.useJavaHttpProxy(),
                                                               portalDedicated.useSunNetHttp());
        PortalDedicatedTransporters transporters = PortalDedicatedTransporters.make(logger, controllerHandle.getUrlFactory(),
                                                                                    elasticsearchHandle.getUrlFactory(),
                                                                                    portalDedicated.getElasticsearchCredentials(),
                                                                                    "Controller",
                                                                                    privilegedContext,
                                                                                    portalDedicated.useJavaHttpProxy());
        // Start relay, if needed.
        RelayStarter.startRelay(logger, portalDedicated.getTrustStoreConfiguration(), portalDedicated.getRelayProperties(),
                                portalDedicated.getControllerConnection(), portalDedicated.getEventsConnection(), agentJarFilename);
       
        // Runs after startRelay returns; when a relay is needed, startRelay only returns once the
        // relay ports are bound, so the event sender is built after the relay is up.
        EventSender eventSender = ElasticsearchEventSender.make(logger,
                                                                transporters.portalDedicatedEventsTransporter,
                                                                portalDedicated.getIndexName());
         return new NetworkServices(controllerHandle.getConnectionTarget(), transporters.portalDedicatedMessageTransporter,
                                    transporters.portalDedicatedEventsTransporter,eventSender);
    }

    /**
     * Builds the portal handle from candidate base URLs labelled "Web Portal": the primary URL
     * first, optionally followed by numbered alternatives.
     */
    private static HttpApiHandle createConnectionToPortal(ConnectionConfigurationPortal portalConfiguration)
            throws ControllerException {
        HttpEndpointConfiguration portalEndpoint = portalConfiguration.getPortalEndpoint();
        List<String> portalHosts = createPortalControllerHosts(portalEndpoint, portalConfiguration.shouldGenerateAlternativeHostnames());
        ApiConnectionTarget apiTarget = new ApiConnectionTarget("Web Portal", portalHosts);
        return HttpApiHandle.create(portalEndpoint.isSecure(), apiTarget, portalConfiguration.useJavaHttpProxy(), portalConfiguration.useSunNetHttp());
    }

    private static HttpApiHandle createConnectionTo(Logger logger, HttpEndpointConfiguration targetEndpoint,
            TrustStoreConfiguration trustStoreConfig, boolean useJavaHttpProxy, boolean useSunNetHttp) throws ControllerException {
        boolean isSecure = targetEndpoint.isSecure();
        String protocol = isSecure ? "https://" : "http://";
        String urlBase = protocol + targetEndpoint.getHost() + ":" + targetEndpoint.getPort();
        ApiConnectionTarget apiTargets = new ApiConnectionTarget(targetEndpoint.getLabel(), Collections.singletonList(urlBase));
        SSLSocketFactory sslSocketFactory = createSslSocketFactoryFor(logger, targetEndpoint, trustStoreConfig);
        return sslSocketFactory == null
                ? HttpApiHandle.create(isSecure, apiTargets, useJavaHttpProxy, useSunNetHttp)
                : HttpApiHandle.create(apiTargets, sslSocketFactory, useJavaHttpProxy, useSunNetHttp);
    }

    /**
     * Returns a trust-store-backed factory only for a secure endpoint with a configured trust
     * store, and null in every other case. A trust store on a plain http endpoint cannot be used,
     * so that mismatch is only logged at info level.
     */
    private static SSLSocketFactory createSslSocketFactoryFor(Logger logger, HttpEndpointConfiguration targetEndpoint,
            TrustStoreConfiguration trustStoreConfig) throws ControllerException {
        SSLSocketFactory sslSocketFactory;
        if (targetEndpoint.isSecure() && trustStoreConfig.getTrustStore() != null) {
            try {
                sslSocketFactory = CustomTrustSslSocketFactory.create(logger, trustStoreConfig.getTrustStore(),
                        trustStoreConfig.getTrustStorePassword());
            }
            catch (KeyManagementException e) {
                // Each of the three checked crypto exceptions is wrapped in ControllerException
                // with its message and cause, so callers handle one exception type.
                throw new ControllerException(e.getMessage(), e);
            }
            catch (KeyStoreException e) {
                throw new ControllerException(e.getMessage(), e);
            }
            catch (NoSuchAlgorithmException e) {
                throw new ControllerException(e.getMessage(), e);
            }
        }
        else {
            if (!targetEndpoint.isSecure() && trustStoreConfig.getTrustStore() != null) {
                logger.info(Messages.connectionNotConfiguredCorrectly(targetEndpoint.getLabel()));
            }
            sslSocketFactory = null;
        }
        return sslSocketFactory;
    }

    /**
     * Package-private and static, so it can be called directly with just an endpoint; returns the
     * primary URL followed by zero or nine alternatives.
     */
    static List<String> createPortalControllerHosts(HttpEndpointConfiguration primaryPortalEndpoint,
            boolean shouldGenerateAlternativeHostnames) {
        String portalProtocol = primaryPortalEndpoint.isSecure() ? "https" : "http";
        String portalUrl = portalProtocol + "://" + primaryPortalEndpoint.getHost() + ":"
                + primaryPortalEndpoint.getPort();
        // When generation is off the count is 0 and the list is sized for the primary URL alone.
        int MAX_HOST = 9;
        int alternativeHostCount = shouldGenerateAlternativeHostnames ? MAX_HOST : 0;
        List<String> result = new ArrayList<>(1 + alternativeHostCount);
        result.add(portalUrl);
        if (alternativeHostCount > 0) {
            // Alternative hosts insert "-N" right before the first dot of the URL.
            int firstDotIndex = portalUrl.indexOf('.');
            if (firstDotIndex < 0) {
                return result;
            }
            String prefix = portalUrl.substring(0, firstDotIndex);
            String suffix = portalUrl.substring(firstDotIndex);
            for (int altHostIndex = 1; altHostIndex <= alternativeHostCount; altHostIndex++) {
                result.add(prefix + "-" + altHostIndex + suffix);
            }
        }
        return result;
    }

}
