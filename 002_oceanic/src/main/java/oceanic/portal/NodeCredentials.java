package oceanic.portal;

import oceanic.connectivity.Credentials;

public class NodeCredentials extends Credentials {

  /**
   * Constructor
   *
   * @param id the node identifier
   * @param password The node password
   */
  public NodeCredentials (final String id, final String password) {
    super(id, password);
  }

  /**
   * Verifies if valid
   * @return true if the registration credentials are valid
   */
  boolean areValid () {
    // Both the identifier and the password must be non-null and non-empty; whitespace-only values
    // still pass.
    return isNodeIdValid() && isPasswordValid();
  }

  /**
   * Verifies if this credentials have a valid node identifier value
   * @return true if a valid node identifier is configured
   */
  boolean isNodeIdValid () {
    return (id != null && id.length() != 0);
  }

  /**
   * Verifies if this credentials have a valid node password.
   * @return true if a valid node password is configured
   */
  public boolean isPasswordValid () {
    return (password != null && password.length() != 0);
  }
}
