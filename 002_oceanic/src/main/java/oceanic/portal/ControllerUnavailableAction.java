/*
 * Maps a text setting to one of three reactions when the controller cannot be reached: rethrow the
 * exception, log it as severe and carry on, or prompt a retry message naming the portal mode.
 * Unmatched text falls back to FAIL.
 */
package oceanic.portal;

import oceanic.Messages;
import oceanic.logger.Logger;

public enum ControllerUnavailableAction {

  FAIL {
    public void apply (final Logger logger, final PortalMode portalMode, final ControllerException exception)
        throws ControllerException {
      throw exception;
    }
  },

  IGNORE {
    public void apply (final Logger logger, final PortalMode portalMode, final ControllerException exception)
        throws ControllerException {
      logger.severe(exception.getMessage());
    }
  },

  RETRY {
    public void apply (final Logger logger, final PortalMode portalMode, final ControllerException exception)
        throws ControllerException {
      logger.prompt(Messages.controllerUnavailableRetry(portalMode));
    }
  };

  private static final ControllerUnavailableAction DEFAULT_ACTION = FAIL;

  public abstract void apply (Logger logger, PortalMode portalMode, ControllerException exception) throws ControllerException;

  public static ControllerUnavailableAction fromTextOrDefault (final String text) {
    for (final ControllerUnavailableAction value : ControllerUnavailableAction.values()) {
      // Matching ignores case, so "retry" selects RETRY; a null text matches no constant, because
      // equalsIgnoreCase returns false for null, and so yields FAIL.
      if ( value.name().equalsIgnoreCase(text)) {
        return value;
      }
    }
    return DEFAULT_ACTION;
  }

}
