package oceanic.iast.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oceanic.ai.CapabilityContainer;
import oceanic.properties.AgentPropertiesImpl;

/**
 * The IAST agent's start with the built agent home, up to the core: the core's events, put on the published
 * events.common capability, reach the IAST event file and the findings server.
 */
class IastStartupStepsIT {

    @Test
    void eventsOfTheCoreAreWrittenToTheFileAndUploaded(@TempDir Path dir) throws Exception {
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        HttpServer findings = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        findings.createContext("/findings", exchange -> {
            uploads.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("X-OrgId")
                + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        findings.start();
        AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(Map.of(
            "oceanic.IastFindingsUrl", "http://127.0.0.1:" + findings.getAddress().getPort() + "/findings",
            "oceanic.IastUserName", "alice",
            "oceanic.IastToken", "s3cret",
            "oceanic.IastOrgId", "org-42",
            "oceanic.IastEventsFile", "iast.cef"), dir.toFile());
        String home = System.getProperty("agent.home");

        IastStartupServices services = IastStartupSteps.initializeStartUpServices(null, home, new File(home, "oceanic-iast.jar"), properties);
        IastStartupSteps.initCapabilities(services);
        // as the core does: the capability found in CapabilityContainer, called through its interface's method
        Object events = CapabilityContainer.getCapabilities().get("events.common");
        Method cefEvent = events.getClass().getMethod("cefEvent", String.class, String[].class, String[][].class);
        cefEvent.invoke(events, "CEF:0|Valvirel|IAST|1|sqli|SQL injection|High|", new String[0], new String[0][]);
        cefEvent.invoke(events, "CEF:0|Valvirel|IAST|1|xss|Cross-site scripting|High|", new String[0], new String[0][]);

        // fewer events than a batch: sent together once the buffering time is over
        assertEquals("Basic YWxpY2U6czNjcmV0 org-42\n"
                + "CEF:0|Valvirel|IAST|1|sqli|SQL injection|High|\nCEF:0|Valvirel|IAST|1|xss|Cross-site scripting|High|\n",
            uploads.poll(20, TimeUnit.SECONDS));
        IastStartupSteps.shutdownEvents(services);
        findings.stop(0);
        assertEquals(List.of("CEF:0|Valvirel|IAST|1|sqli|SQL injection|High|", "CEF:0|Valvirel|IAST|1|xss|Cross-site scripting|High|"),
            Files.readAllLines(dir.resolve("iast.cef")));
    }
}
