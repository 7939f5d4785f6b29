/*
 * Log levels, each paired with the matching OpenTelemetry severity held in a package-visible
 * field.
 */
package valvirel.core.logging;

import valvirel.otel.Severity;

public enum LogLevel {
    INFO(Severity.INFO),
    WARN(Severity.WARN),
    DEBUG(Severity.DEBUG);

    final Severity otelSeverity;

    LogLevel(final Severity otelSeverity) {
        this.otelSeverity = otelSeverity;
    }
}
