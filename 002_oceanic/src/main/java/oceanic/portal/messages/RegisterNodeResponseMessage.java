package oceanic.portal.messages;

import oceanic.jsonsimple.JSONObject;

/**
 * The credentials the controller assigns to a newly registered instance.
 */
public final class RegisterNodeResponseMessage extends ResponseMessage {
    private String nodeId;
    private String password;

    @Override
    public void set(JSONObject json) {
        nodeId = getString(json, "nodeId");
        password = getString(json, "password");
    }

    public boolean isNodeIdSet() {
        return nodeId != null && !nodeId.isEmpty();
    }

    public String getNodeIdString() {
        return nodeId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "RegisterNodeResponseMessage[nodeId=" + nodeId + "]";
    }
}
