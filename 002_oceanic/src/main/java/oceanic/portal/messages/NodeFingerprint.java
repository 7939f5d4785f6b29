package oceanic.portal.messages;

import oceanic.jsonsimple.JSONObject;

/**
 * Where the agent runs: host name and the locations of the agent home and jar.
 */
public final class NodeFingerprint {
    private final String hostFqdn;
    private final String agentHome;
    private final String agentJar;

    public NodeFingerprint(String hostFqdn, String agentHome, String agentJar) {
        this.hostFqdn = hostFqdn;
        this.agentHome = agentHome;
        this.agentJar = agentJar;
    }

    @SuppressWarnings("unchecked")
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("hostFqdn", hostFqdn);
        json.put("agentHome", agentHome);
        json.put("agentJar", agentJar);
        return json;
    }
}
