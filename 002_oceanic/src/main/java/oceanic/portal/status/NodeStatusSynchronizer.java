package oceanic.portal.status;

import java.io.File;
import java.io.IOException;

import oceanic.configuration.AgentConfiguration;
import oceanic.connectivity.MessageTransporter;
import oceanic.events.EventBufferUsage;
import oceanic.localfs.ChecksumUtils;
import oceanic.logger.Logger;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.messages.NodeStatusResponseMessage;

/**
 * Reports the instance status to the controller and takes its answer into the agent status and configuration.
 */
public final class NodeStatusSynchronizer {
    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    private final AgentStatus agentStatus;
    private final MessageTransporter transporter;
    private final File rulesFile;
    private final NodeFingerprint nodeFingerprint;

    public NodeStatusSynchronizer(Logger logger, AgentConfiguration agentConfiguration, AgentStatus agentStatus,
                                  MessageTransporter transporter, File rulesFile, NodeFingerprint nodeFingerprint) {
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.transporter = transporter;
        this.rulesFile = rulesFile;
        this.nodeFingerprint = nodeFingerprint;
    }

    public void checkNodeStatus(NodeCredentials credentials, NodeStatusRequestMessageFormat format,
                                EventBufferUsage eventBufferUsage) throws IOException {
        NodeStatusRequestMessage request = new NodeStatusRequestMessage(format, nodeFingerprint, eventBufferUsage,
            agentStatus.getEventWriteStatus(), agentStatus.getApiDiscoveryStatus());
        NodeStatusResponseMessage response = transporter.requestNodeStatus(credentials,
            agentConfiguration.getPortalApi(), credentials.getId(), request);
        logger.debug("checkNodeStatus() = " + response);

        agentStatus.getInternalNodeStatus().update(response, ChecksumUtils.calculateMd5Checksum(logger, rulesFile));
        AgentConfiguration.updateConfiguration(agentConfiguration, response);
    }
}
