package valvirel.core.network;

import org.junit.jupiter.api.Test;

import renlera.api.socket.ArmrSocket;

import java.net.InetAddress;

import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.env.BootCheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Socket rules read from ARMR text, through the network trampoline as RaspInitialization wires it.
 */
class SocketRulesTest {

    private static final BootCheck BOOTED = new BootCheck() {
        @Override
        public boolean isBooted() {
            return true;
        }

        @Override
        public boolean isNotBooted() {
            return false;
        }
    };

    private static InetAddress ip(int a, int b, int c, int d) throws Exception {
        return InetAddress.getByAddress(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
    }

    /** The network trampoline over a socket rule backend holding the rules. */
    private static NetworkTrampolineImpl trampoline(String rules) throws Exception {
        RuleBackendFixture fixture = new RuleBackendFixture();
        SocketRuleBackend backend = new SocketRuleBackend(fixture.services, fixture.privilegedContext, fixture.taints, fixture.taints);
        assertTrue(backend.applyRules(ArmrText.rules(ArmrSocket.class, rules)));
        return new NetworkTrampolineImpl(backend, BOOTED);
    }

    @Test
    void deniedCidrAndPortAreRefusedOthersPass() throws Exception {
        NetworkTrampolineImpl trampoline = trampoline(
                "socket(\"c\"):\n connect(client: \"10.0.0.0/8:80-443\")\n protect(message: \"no\", severity: 5)\nendsocket\n"
                        + "socket(\"b\"):\n bind(server: \"0.0.0.0:8080\")\n protect(message: \"no\", severity: 5)\nendsocket");

        assertFalse(trampoline.connectEvent(ip(10, 1, 2, 3), 443));
        assertFalse(trampoline.connectEvent(ip(10, 255, 0, 1), 80));
        assertTrue(trampoline.connectEvent(ip(10, 1, 2, 3), 8443));
        assertTrue(trampoline.connectEvent(ip(127, 0, 0, 1), 443));
        assertFalse(trampoline.serverBindEvent(null, 8080));
        assertTrue(trampoline.serverBindEvent(null, 8081));
    }

    @Test
    void twoRulesOnOneCidrBothHold() throws Exception {
        NetworkTrampolineImpl trampoline = trampoline(
                "socket(\"a\"):\n connect(client: \"10.0.0.0/8:80\")\n protect(message: \"no\", severity: 5)\nendsocket\n"
                        + "socket(\"b\"):\n connect(client: \"10.0.0.0/8:443\")\n protect(message: \"no\", severity: 5)\nendsocket");

        assertFalse(trampoline.connectEvent(ip(10, 0, 0, 1), 80));
        assertFalse(trampoline.connectEvent(ip(10, 0, 0, 1), 443));
        assertTrue(trampoline.connectEvent(ip(10, 0, 0, 1), 22));
    }
}
