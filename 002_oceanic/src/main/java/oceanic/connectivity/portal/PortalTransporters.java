/*
 * Builds the two portal transporters so that both share one AwsHttpTransport, signed by one
 * AwsHttpAuthenticator created from the given keys. The only way to construct this class is make,
 * because the constructor is private. Proxy, certificate-validation and trust-store settings go
 * only to the transport, so they apply to message and event traffic alike.
 */
package oceanic.connectivity.portal;

import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.aws.AwsHttpAuthenticator;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.UrlFactory;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.privileges.SimplePrivilegedContext;

public class PortalTransporters {
  public final PortalMessageTransporter portalMessageTransporter;
  public final PortalEventsTransporter portalEventsTransporter;

  public static PortalTransporters make(Logger logger, UrlFactory urlFactory,
      String orgId, String controllerLabel, AwsKeys awsKeys, SimplePrivilegedContext privilegedContext, boolean useJavaHttpProxy,
      boolean validateServerCert, TrustStoreConfiguration trustStoreConfiguration)
      throws ControllerException {
    // The authenticator wraps the AWS keys and is passed into the transport, so every request from
    // either transporter is signed with the same keys.
    AwsHttpAuthenticator awsAuthenticator = new AwsHttpAuthenticator(awsKeys, logger);
    AwsHttpTransport awsHttpTransport = new AwsHttpTransport(awsAuthenticator, orgId, logger,
        controllerLabel, privilegedContext, useJavaHttpProxy, validateServerCert, trustStoreConfiguration);
    // The same urlFactory and transport instance are handed to both transporters.
    return new PortalTransporters(
        new PortalMessageTransporter(urlFactory, awsHttpTransport),
        new PortalEventsTransporter(logger, urlFactory, awsHttpTransport));
  }

  private PortalTransporters(PortalMessageTransporter portalMessageTransporter,
      PortalEventsTransporter portalEventsTransporter) {
    this.portalMessageTransporter = portalMessageTransporter;
    this.portalEventsTransporter = portalEventsTransporter;
  }
}
