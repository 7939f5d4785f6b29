package valvirel.core.network;

import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.BootCheck;

/**
 * A security interceptor.
 * <p>
 * Checks if access is allowed to some entity using socket rules extracted from a {@link ArmrSocketRuleStorage}. The
 * access should be of the type set at construction time
 * <p>
 * Except for proper boot, the check is performed by using a reference to a {@link SocketRuleStorageProvider} provider
 * to get the rule storage.
 * <p>
 * Note: {@link #isAllowed(byte[], int)} method should be used when there is no host name, either because a resolution
 * was not requested or was not performed. This means the "[host name] applicability" of rules will be ignored.
 */
final class NetworkSecurityInterceptor {
    private final SocketRuleType ruleType;
    private final SocketRuleStorageProvider ruleStorageProvider;
    private final BootCheck bootCheck;

    static NetworkSecurityInterceptor forRuleType(SocketRuleType ruleType,
                                                  SocketRuleStorageProvider ruleStorageProvider,
                                                  BootCheck bootCheck) {
        return new NetworkSecurityInterceptor(ruleType, ruleStorageProvider, bootCheck);
    }

    private NetworkSecurityInterceptor(SocketRuleType ruleType, SocketRuleStorageProvider ruleStorageProvider,
                                       BootCheck bootCheck) {
        this.ruleType = ruleType;
        this.ruleStorageProvider = ruleStorageProvider;
        this.bootCheck = bootCheck;
    }

    boolean isAllowed(byte[] ip4Addr, int port) {
        return isAllowed(null, ip4Addr, port);
    }

    boolean isAllowed(String hostName, byte[] ip4Addr, int port) {
        // Before boot detection every access is allowed and the rule storage is never consulted.
        if (bootCheck.isNotBooted()) {
            return true;
        }

        final ArmrSocketRuleStorage ruleStorage = ruleStorageProvider.getRuleStorage();
        // Until a rule storage is available access is also allowed, so the interceptor only starts
        // denying once rules exist.
        if (ruleStorage == null) {
            return true;
        }

        // The rule type is fixed per instance, so each kind of socket event needs its own
        // interceptor.
        return ruleStorage.checkAccess(ruleType, hostName, ip4Addr, port);
    }
}
