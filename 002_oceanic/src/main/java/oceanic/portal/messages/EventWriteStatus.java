package oceanic.portal.messages;

/**
 * Outcome of the last delivery of security events, reported in the node status.
 */
public enum EventWriteStatus {
    OK,
    FAILED
}
