package oceanic.portal.messages;

/**
 * What a node status request carries besides the agent status.
 */
public enum NodeStatusRequestMessageFormat {
    MINIMAL,
    WITH_NODE_FINGERPRINT
}
