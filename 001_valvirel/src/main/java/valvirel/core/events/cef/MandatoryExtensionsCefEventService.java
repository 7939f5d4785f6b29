package valvirel.core.events.cef;

import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.utils.StringUtils;

public final class MandatoryExtensionsCefEventService implements CefEventService {
    private final CefEventService peer;
    private final AgentIdentity agentIdentity;
    private final String processId;
    private final String hostname;

    /**
     * creates a new instance of the CefEventService
     * to add the 'dvchost', 'procid', 'nodeid' and 'agentName', if possible
     * @param peer handling object (to be called after the cef event got enriched)
     * @param agentIdentity object to identify the agent
     * @param processId identification number of the current process
     * @param hostname current hostname or null
     */
    public MandatoryExtensionsCefEventService(final CefEventService peer, AgentIdentity agentIdentity,
                                              String processId, String hostname) {
        this.peer = peer;
        this.agentIdentity = agentIdentity;
        this.processId = processId;
        this.hostname = hostname;
    }

    @Override
    public void processEvent(CefEvent eventIn, boolean throttle) {

        // hostname may be null, and only then is dvchost left out. procid is added in every case,
        // whatever processId holds.
        if (this.hostname != null) {
            eventIn.addExtension("dvchost", this.hostname);
        }
        eventIn.addExtension("procid", processId);

        // adding optional fields
        // add nodeId and name, if this value is available
        String id = agentIdentity.getId();
        String name = agentIdentity.getName();

        // id is only checked for null, so an empty id is still added. name must be non-blank.
        if (id != null) {
            eventIn.addExtension("nodeid", id);
        }
        if (!StringUtils.isBlank(name)) {
            eventIn.addExtension("agentName", name);
        }

        // Enrichment runs before the peer is called, so the peer sees these keys.
        peer.processEvent(eventIn, throttle);
    }
}
