/*
 * Describes the portal the agent talks to: a display label, a label for the controller side used
 * in messages, and the PortalApi that selects routes. Instances come only from the two factories,
 * which both start on V2. The API can be changed later through setPortalApi.
 */
package oceanic.portal;

import oceanic.Messages;
import oceanic.logger.Logger;

public class PortalMode {

  private final Logger logger;
  private final String label;
  private final String portalLabel;

  private PortalApi portalApi;

  static PortalMode webPortal (final Logger logger) {
    return new PortalMode(logger, "Web Portal", "Web Portal", PortalApi.V2);
  }

  static PortalMode portalDedicated (final Logger logger) {
    return new PortalMode(logger, "Portal", "Controller", PortalApi.V2);
  }

  private PortalMode (final Logger logger, final String label, final String controllerLabel, final PortalApi initialApiVersion) {
    this.logger = logger;
    this.label = label;
    this.portalLabel = controllerLabel;
    // The API is set before the info message, so the selected API is already stored when it is
    // logged.
    setPortalApi(initialApiVersion);
    logger.info(Messages.selectedControllerApi(label, this.portalApi));
  }

  public PortalApi getPortalApi () {
    return portalApi;
  }

  public void setPortalApi (final PortalApi version) {
    logger.debug("Portal API set to " + version.getLabel());
    this.portalApi = version;
  }

  public String portalLabel () {
    return portalLabel;
  }

  public String label () {
    return label;
  }
}
