package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.dns.ArmrDns;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.AgentInterfaceSpi;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.Capability;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.env.JREInfo;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.otel.OpenTelemetry;

/**
 * A DNS rule's events, through the pipeline as RaspInitialization assembles it: to the agent's events.common
 * capability and, as CEF lines, to the log file the log options name; with the redaction option and the rule's
 * event limit.
 */
class SecurityEventsTest {

    /** the execution events the agent's events.common capability received: headers and extensions */
    private static final List<String> DELIVERED = new ArrayList<>();

    @TempDir
    static File dir;
    private static File log;
    private static ArmrRuleServices services;
    private static ArmrDns rule;

    @BeforeAll
    static void assemble() throws Exception {
        OpenTelemetry.initialize(null); // no telemetry: the event metrics go to the noop meter
        AgentInitializationSteps.addOpensForJDK9Plus(JREInfo.getHostInfo()); // as at the agent's start (sun.net.dns)
        AgentInterface.setSpi(new AgentInterfaceSpi() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getCapability(Capability<T> capability) {
                if (capability != Capabilities.COMMON_EVENTS) return null;
                return (T) (CefEventListener) (message, headers, extensions) -> {
                    synchronized (DELIVERED) {
                        DELIVERED.add(Arrays.toString(headers) + " " + Arrays.deepToString(extensions));
                    }
                };
            }
        });
        log = new File(dir, "events.log");
        AgentOptions options = AgentInitializationSteps.getAgentOptions(Map.of(
                "oceanic.log.file", log.getPath(),
                "oceanic.log.cef.redaction", "rt,procid",
                "oceanic.MaxEventsPerRule", "2",
                "oceanic.MaxEventsDelay", "60"), OptionSource.AGENT_STARTUP_OPTIONS);
        CefEventService events = RaspInitializationSteps.createCefEventService(options, NoopTaintingService.INSTANCE);
        services = RaspInitializationSteps.createArmrServices(options, events,
                RaspInitializationSteps.createSystemEventService(events, "AAMS Agent"));

        File policy = new File(dir, "rules.armr");
        Files.writeString(policy.toPath(), "app(\"Shop\"):\n  requires(version: ARMR/2.12)\n"
                + "  dns(\"No evil\"):\n    lookup(\"evil.example\")\n    protect(message: \"lookup blocked\", severity: 7)\n"
                + "  enddns\nendapp\n");
        rule = (ArmrDns) new ArmrSourceArmrAppReader(List.of(new FileArmrSource(policy))).readApps()
                .iterator().next().getRuleIterator().next();
    }

    /** @return a DNS backend with the rule in force, the rule's link events left out */
    private static DNSLookupBackend backend() {
        DNSLookupBackend backend = new DNSLookupBackend(services, new StandaloneContextController(),
                NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE);
        assertTrue(backend.applyRules(List.of(rule)));
        DELIVERED.clear();
        return backend;
    }

    private static List<String> logLines(String eventType) throws Exception {
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("|" + eventType + "|"))
                .collect(Collectors.toList());
    }

    @Test
    void matchingRuleReachesTheAgentAndOneRedactedCefLine() throws Exception {
        DNSLookupBackend backend = backend();
        int before = log.exists() ? logLines("Execute Rule").size() : 0;

        assertTrue(backend.isLookupAllowed("good.example"));
        assertFalse(backend.isLookupAllowed("evil.example"));

        assertEquals(1, DELIVERED.size(), DELIVERED.toString());
        String delivered = DELIVERED.get(0);
        assertTrue(delivered.startsWith("[Shop, ARMR/2.12, No evil, Execute Rule, "), delivered);
        assertTrue(delivered.contains("[act, protect]") && delivered.contains("[msg, lookup blocked]"), delivered);
        assertFalse(delivered.contains("[procid,"), delivered);

        List<String> lines = logLines("Execute Rule");
        assertEquals(before + 1, lines.size());
        String line = lines.get(before);
        assertTrue(line.matches("<\\d+>1 \\S+ - java \\d+ - - CEF:0\\|ARMR\\|Shop\\|ARMR/2.12\\|No evil\\|Execute Rule\\|.*"),
                line);
        assertTrue(line.contains("act=protect") && line.contains("msg=lookup blocked")
                && line.contains("hostname=evil.example"), line);
        assertFalse(line.contains("rt=") || line.contains("procid="), line);
    }

    @Test
    void pastTheLimitEventsStayLocalAndTheThresholdIsLogged() throws Exception {
        DNSLookupBackend backend = backend();
        int before = log.exists() ? logLines("Execute Rule").size() : 0;

        for (int i = 0; i < 4; i++) {
            backend.isLookupAllowed("evil.example");
        }

        assertEquals(3, DELIVERED.size(), DELIVERED.toString());
        assertTrue(DELIVERED.get(2).contains("Link Rule")
                && DELIVERED.get(2).contains(Messages.eventThresholdReached(2, 60000)), DELIVERED.get(2));
        assertEquals(before + 4, logLines("Execute Rule").size());
    }
}
