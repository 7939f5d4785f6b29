package valvirel.core.network;

import valvirel.core.armr.socket.ArmrSocketRuleStorage;

/**
 * Gives the socket hooks the socket rules in force.
 */
public interface SocketRuleStorageProvider {

    /**
     * @return the storage of the socket rules in force, or null if none is
     */
    ArmrSocketRuleStorage getRuleStorage();
}
