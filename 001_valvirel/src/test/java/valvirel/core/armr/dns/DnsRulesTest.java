package valvirel.core.armr.dns;

import org.junit.jupiter.api.Test;

import renlera.api.dns.ArmrDns;

import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DNS rules read from ARMR text, through the backend the DNS trampoline asks.
 */
class DnsRulesTest {

    @Test
    void lookupOfDeniedNameAndItsSubdomainsIsRefused() throws Exception {
        RuleBackendFixture fixture = new RuleBackendFixture();
        DNSLookupBackend backend = new DNSLookupBackend(fixture.services, fixture.privilegedContext, fixture.taints, fixture.taints);
        assertTrue(backend.applyRules(ArmrText.rules(ArmrDns.class,
                "dns(\"d\"):\n lookup(\"evil.example\")\n protect(message: \"dns\", severity: 7)\nenddns")));

        assertFalse(backend.isLookupAllowed("evil.example"));
        assertFalse(backend.isLookupAllowed("EVIL.example."));
        assertFalse(backend.isLookupAllowed("www.evil.example"));
        assertTrue(backend.isLookupAllowed("notevil.example"));
        assertTrue(backend.isLookupAllowed("localhost"));
        assertFalse(fixture.events.isEmpty());
    }
}
