package valvirel.core.network;

import valvirel.core.armr.socket.ArmrSocketRuleStorage;

/**
 * Gives the socket rules in force.
 */
public interface SocketRuleStorageProvider {

    /**
     * @return the current socket rule storage, or null when there are no socket rules
     */
    ArmrSocketRuleStorage getRuleStorage();
}
