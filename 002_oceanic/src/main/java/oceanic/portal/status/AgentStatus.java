package oceanic.portal.status;

import java.util.concurrent.atomic.AtomicBoolean;

import oceanic.apip.ApiDiscoveryAndDeliveryStatus;
import oceanic.logger.Logger;
import oceanic.portal.messages.EventWriteStatus;

/**
 * The state of this instance as the agent reports it to the controller, and as the controller last saw it.
 */
public final class AgentStatus {
    private final Logger logger;
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus;
    private final InternalNodeStatus internalNodeStatus = new InternalNodeStatus();
    private final AtomicBoolean ruleDownloadInProgress = new AtomicBoolean(false);
    private volatile EventWriteStatus eventWriteStatus;

    private AgentStatus(Logger logger, ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus) {
        this.logger = logger;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    /** @param apiDiscoveryStatus the API discovery state to report, or {@code null} without API discovery */
    public static AgentStatus make(Logger logger, ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus) {
        return new AgentStatus(logger, apiDiscoveryStatus);
    }

    public InternalNodeStatus getInternalNodeStatus() {
        return internalNodeStatus;
    }

    public ApiDiscoveryAndDeliveryStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    public EventWriteStatus getEventWriteStatus() {
        return eventWriteStatus;
    }

    public void setEventWriteStatus(EventWriteStatus status) {
        if (status != eventWriteStatus) {
            logger.debug("Security event delivery status: " + status);
        }
        eventWriteStatus = status;
    }

    /** @return {@code false} when a rule download is already going on */
    public boolean tryBeginRuleDownload() {
        return ruleDownloadInProgress.compareAndSet(false, true);
    }

    public void finishRuleDownload() {
        ruleDownloadInProgress.set(false);
    }
}
