package valvirel.core.armr.socket;

import org.junit.jupiter.api.Test;

import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.armr.ArmrText;
import valvirel.core.utils.NetworkUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * CIDR targets of socket rules, read from ARMR text and looked up as the socket rule storage looks them up.
 */
class CidrMatchingTest {

    private static ArmrCidr cidr(String target) throws Exception {
        ArmrSocket rule = ArmrText.rules(ArmrSocket.class,
                "socket(\"s\"):\n connect(client: \"" + target + "\")\n protect(severity: 5)\nendsocket").get(0);
        return rule.getSocketOperation().getTargetAddress(ArmrSocketType.CLIENT).getCidr();
    }

    private static int ip(String address) {
        return NetworkUtils.ip4ByteArrayToInt(NetworkUtils.parseIP4Address(address));
    }

    @Test
    void mostSpecificCidrWins() throws Exception {
        CidrLookupTable<String> table = new CidrLookupTable<>();
        table.put(new ArmrCidrWrapper(cidr("0.0.0.0/0:80")), "any");
        table.put(new ArmrCidrWrapper(cidr("10.0.0.0/8")), "ten");
        table.put(new ArmrCidrWrapper(cidr("10.1.0.0/16:80-443")), "ten-one");

        assertEquals("ten-one", table.get(ip("10.1.200.7")));
        assertEquals("ten", table.get(ip("10.2.0.1")));
        assertEquals("ten", table.get(ip("10.255.255.255")));
        assertEquals("any", table.get(ip("11.0.0.1")));
        assertEquals("any", table.get(ip("192.168.0.1")));
    }

    @Test
    void aSecondRuleOnTheSameCidrFindsTheFirstOnesEntry() throws Exception {
        CidrLookupTable<String> table = new CidrLookupTable<>();
        table.put(new ArmrCidrWrapper(cidr("10.0.0.0/8:80")), "first");

        assertEquals("first", table.get(cidr("10.0.0.0/8:443")));
        assertNull(table.get(cidr("10.0.0.0/16:443")));
    }

    @Test
    void hostBitsOfTheTargetAreIgnoredAndBordersHold() throws Exception {
        CidrLookupTable<String> table = new CidrLookupTable<>();
        table.put(new ArmrCidrWrapper(cidr("192.168.1.77/24")), "lan");
        table.put(new ArmrCidrWrapper(cidr("172.16.0.5/32")), "host");

        assertEquals("lan", table.get(ip("192.168.1.0")));
        assertEquals("lan", table.get(ip("192.168.1.255")));
        assertNull(table.get(ip("192.168.2.0")));
        assertNull(table.get(ip("192.168.0.255")));
        assertEquals("host", table.get(ip("172.16.0.5")));
        assertNull(table.get(ip("172.16.0.4")));
    }
}
