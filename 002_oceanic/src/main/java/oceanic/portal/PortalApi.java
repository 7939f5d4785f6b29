/*
 * Supplies the controller HTTP routes for each API version, along with the header names and
 * date-time pattern shared by requests.
 */
package oceanic.portal;

public enum PortalApi {

  V2("API v2") {

    @Override
    public String postRegisterNodeRoute () {
      return "/api/2/agents";
    }

    // V2 ignores nodeId in each of its routes; no route path contains the node identifier.
    @Override
    public String putNodeStatusRoute (final String nodeId) {
      return "/api/2/agents/status";
    }

    @Override
    public String getRulesRoute (final String nodeId) {
      return "/api/2/agents/file/jvc.rules";
    }

    @Override
    public String getConfigRoute (final String nodeId) {
      return "/api/2/agents/config";
    }
  };

  public static final String HTTP_REQUEST_ORG_ID_HEADER_NAME = "X-WTK-OrgId";
  public static final String HTTP_REQUEST_AUTH_HEADER_NAME = "X-WTK-Auth";
  /**
   * Millisecond precision with a numeric zone offset such as +0000.
   */
  public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

  private final String label;

  PortalApi (final String label) {
    this.label = label;
  }

  public abstract String postRegisterNodeRoute();
  public abstract String putNodeStatusRoute(String nodeId);
  public abstract String getRulesRoute(String nodeId);
  public abstract String getConfigRoute(String nodeId);

  public String getLabel () {
    return label;
  }
}
