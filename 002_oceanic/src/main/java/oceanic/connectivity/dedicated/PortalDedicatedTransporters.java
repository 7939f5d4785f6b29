/*
 * Builds the message and events transporters for dedicated portal mode around a single
 * DefaultHttpTransport, so both share its logger, mode label, privileged context and proxy
 * setting.
 */
package oceanic.connectivity.dedicated;

import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.http.DefaultHttpTransport;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;

public final class PortalDedicatedTransporters {

	public final PortalDedicatedMessageTransporter portalDedicatedMessageTransporter;
	public final PortalDedicatedEventsTransporter portalDedicatedEventsTransporter;

	public static PortalDedicatedTransporters make(
			final Logger logger,
			final UrlFactory portalDedicatedUrlFactory,
			final UrlFactory elasticsearchUrlFactory,
			final ElasticsearchCredentials elasticsearchCredentials,
			final String portalModeLabel,
			final SimplePrivilegedContext privilegedContext,
			final boolean useJavaHttpProxy
	) {
		HttpTransport httpTransport = new DefaultHttpTransport(
				logger,
				portalModeLabel,
				privilegedContext,
				useJavaHttpProxy);

		// Portal messages use the portal URL factory, while events use the Elasticsearch URL
		// factory and credentials.
		return new PortalDedicatedTransporters(
				new PortalDedicatedMessageTransporter(portalDedicatedUrlFactory, httpTransport),
				new PortalDedicatedEventsTransporter(
						logger,
						elasticsearchUrlFactory,
						elasticsearchCredentials,
						httpTransport));
	}

	/**
	 * Private, so instances come only from make.
	 */
	private PortalDedicatedTransporters(
			final PortalDedicatedMessageTransporter portalDedicatedMessageTransporter,
			final PortalDedicatedEventsTransporter portalDedicatedEventsTransporter
	) {
		this.portalDedicatedMessageTransporter = portalDedicatedMessageTransporter;
		this.portalDedicatedEventsTransporter = portalDedicatedEventsTransporter;
	}
}
