package oceanic.portal.messages;

import oceanic.apip.ApiDiscoveryAndDeliveryStatus;
import oceanic.events.EventBufferUsage;
import oceanic.jsonsimple.JSONObject;

/**
 * The periodic status report of an instance: its event buffer, last event delivery and API discovery state.
 */
public final class NodeStatusRequestMessage extends RequestMessage {
    private final NodeStatusRequestMessageFormat format;
    private final NodeFingerprint nodeFingerprint;
    private final EventBufferUsage eventBufferUsage;
    private final EventWriteStatus eventWriteStatus;
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus;

    public NodeStatusRequestMessage(NodeStatusRequestMessageFormat format, NodeFingerprint nodeFingerprint,
                                    EventBufferUsage eventBufferUsage, EventWriteStatus eventWriteStatus,
                                    ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus) {
        this.format = format;
        this.nodeFingerprint = nodeFingerprint;
        this.eventBufferUsage = eventBufferUsage;
        this.eventWriteStatus = eventWriteStatus;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("eventBufferSize", eventBufferUsage.getEventBufferSize());
        json.put("eventBufferMaxSize", eventBufferUsage.getMaxBufferSize());
        json.put("eventBufferLastFlush", eventBufferUsage.getEventBufferLastFlushTimestamp());
        if (eventWriteStatus != null) {
            json.put("eventWriteStatus", eventWriteStatus.name());
        }
        if (apiDiscoveryStatus != null) {
            json.put("apiDiscoveryStatus", apiDiscoveryStatus.getDiscoveryStatus().name());
            json.put("apiDiscoveryTimestamp", apiDiscoveryStatus.getDiscoveryTimestamp());
        }
        if (format == NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT) {
            json.put("nodeFingerprint", nodeFingerprint.toJSON());
        }
        return json;
    }
}
