package valvirel.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.log4j.Appender;
import oceanic.log4j.DailyRollingFileAppender;
import oceanic.log4j.LogManager;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.OptionSource;

/**
 * The CEF log the log options set up: a size-rolled or daily file, or a syslog host over TCP; each line is the
 * syslog header followed by the CEF message.
 */
class LogFileOptionsTest {

    @TempDir
    File dir;

    private static LogConfig config(String... keyValues) {
        Map<String, String> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put("oceanic." + keyValues[i], keyValues[i + 1]);
        }
        return LogConfig.create(AgentInitializationSteps.getAgentOptions(args, OptionSource.AGENT_STARTUP_OPTIONS));
    }

    private static Log4J.SplitHeaderMessageLogger logger(String name) {
        return new Log4J.SplitHeaderMessageLogger(LogManager.getLogger(name));
    }

    @Test
    void sizeRolledFileKeepsTheConfiguredBackups() throws Exception {
        File log = new File(dir, "events.log");
        Log4J.SplitHeaderMessageLogger logger = logger("rolled");
        Log4J.AppenderFactory.setUpLocalLogger(logger,
                config("log.file", log.getPath(), "log.file.maxsize", "1KB", "log.file.maxindex", "2"));

        String message = "CEF:0|ARMR|Shop|" + "x".repeat(300);
        for (int i = 0; i < 18; i++) {
            logger.log("<14>1 header ", message);
        }

        assertEquals("<14>1 header " + message, Files.readAllLines(log.toPath()).get(0));
        assertTrue(new File(dir, "events.log.2").exists());
        assertFalse(new File(dir, "events.log.3").exists());
    }

    @Test
    void dailyRotationWhenAsked() throws Exception {
        File log = new File(dir, "daily.log");
        Log4J.SplitHeaderMessageLogger logger = logger("daily");
        Log4J.AppenderFactory.setUpLocalLogger(logger, config("log.file", log.getPath(), "log.file.rotatedaily", "true"));

        Appender appender = logger.getAllAppenders().nextElement();
        assertTrue(appender instanceof DailyRollingFileAppender);
        assertEquals("'.'yyyy-MM-dd", ((DailyRollingFileAppender) appender).getDatePattern());
    }

    @Test
    void syslogHostOverTcpGetsHeaderAndMessage() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Log4J.SplitHeaderMessageLogger logger = logger("syslog");
            Log4J.AppenderFactory.setUpRemoteLogger(logger, config("log.host", "tcp:127.0.0.1:" + server.getLocalPort()));

            logger.log("<14>1 header ", "CEF:0|ARMR|Shop");

            try (Socket peer = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                assertEquals("<14>1 header CEF:0|ARMR|Shop", in.readLine());
            }
        }
    }
}
