/*
 * Forwards log messages delivered through the metrics reporter's observer hook into telemetry log
 * records tagged AGENT_INTERFACE.
 */
package valvirel.core.metrics;

import java.util.Observable;
import java.util.Observer;

import valvirel.core.ai.MetricsReporter;
import valvirel.otel.Severity;

public class AiLoggingObserver implements Observer
{
    /**
     * Throws IllegalStateException when no reporter is available, so this must run only after that
     * capability exists.
     */
    public static void initialize() {
        MetricsReporter reporter = AiMetricsObserver.getReporter();

        if (reporter == null) {
            throw new IllegalStateException("MetricsReporter has not been initialized");
        }

        reporter.setLoggingObserver(new AiLoggingObserver());
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is expected to be an Object array holding an Integer level and then a
        // String message; any other shape fails with a cast exception.
        Object[] logMsg = (Object[])arg;

        int level = (Integer)logMsg[0];
        String msg = (String)logMsg[1];

        Severity sev = levelToSeverity(level);

        Metrics.logRecordBuilder()
            .setBody(msg.trim())
            .setSeverity(sev)
            .setAttribute(Metrics.LOG_CATEGORY, "AGENT_INTERFACE")
            .emit();
    }

    private static Severity levelToSeverity(int level)
    {
        // Thresholds are inclusive upper bounds: 800 maps to INFO, 850 to WARN, and anything above
        // 1000 to FATAL.
        if (level <= 500)
            return Severity.TRACE;

        if (level <= 700)
            return Severity.DEBUG;

        if (level <= 800)
            return Severity.INFO;

        if (level <= 900)
            return Severity.WARN;

        if (level <= 1000)
            return Severity.ERROR;

        return Severity.FATAL;
    }
}
