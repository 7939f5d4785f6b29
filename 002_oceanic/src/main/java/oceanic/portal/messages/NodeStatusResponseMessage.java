package oceanic.portal.messages;

import java.net.HttpURLConnection;

import oceanic.jsonsimple.JSONObject;

/**
 * The controller's view of the instance, or the HTTP status (401, 403, 404) it answered instead.
 */
public final class NodeStatusResponseMessage extends ResponseMessage {
    private final int responseStatusCode;
    private boolean deleted;
    private boolean assignedToApplication;
    private String rulesChecksum;
    private String name;
    private Long pollInterval;
    private Long eventsBatchSize;
    private boolean triggerApiDiscovery;

    public NodeStatusResponseMessage() {
        this(HttpURLConnection.HTTP_OK);
    }

    public NodeStatusResponseMessage(int responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    @Override
    public void set(JSONObject json) {
        deleted = getBoolean(json, "deleted");
        assignedToApplication = getBoolean(json, "assigned");
        rulesChecksum = getString(json, "rulesChecksum");
        name = getString(json, "name");
        pollInterval = getLong(json, "pollInterval");
        eventsBatchSize = getLong(json, "eventsBatchSize");
        triggerApiDiscovery = getBoolean(json, "triggerApiDiscovery");
    }

    public boolean isOK() {
        return responseStatusCode == HttpURLConnection.HTTP_OK;
    }

    /** The credentials were refused. */
    public boolean isUnauthorized() {
        return responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return responseStatusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /** The controller does not know the instance. */
    public boolean isNotFound() {
        return responseStatusCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isAssignedToApplication() {
        return assignedToApplication;
    }

    /** Checksum (MD5) of the rules assigned to the instance, or {@code null}. */
    public String getRulesChecksum() {
        return rulesChecksum;
    }

    public String getName() {
        return name;
    }

    /** Seconds between status reports; 0 when not given. */
    public long getPollInterval() {
        return pollInterval == null ? 0 : pollInterval;
    }

    public Long getEventsBatchSize() {
        return eventsBatchSize;
    }

    public boolean isTriggerApiDiscovery() {
        return triggerApiDiscovery;
    }

    @Override
    public String toString() {
        return "NodeStatusResponseMessage[status=" + responseStatusCode + ", deleted=" + deleted
            + ", assigned=" + assignedToApplication + ", rulesChecksum=" + rulesChecksum + "]";
    }
}
