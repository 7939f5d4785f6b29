/*
 * Mirrors the shaded OpenTelemetry StatusCode, with each constant carrying its counterpart in
 * inner for Span.setStatus; fromInner converts back.
 */
package valvirel.otel;

public enum StatusCode {
    ERROR(valvirel.shadow.io.opentelemetry.api.trace.StatusCode.ERROR),
    OK(valvirel.shadow.io.opentelemetry.api.trace.StatusCode.OK),
    UNSET(valvirel.shadow.io.opentelemetry.api.trace.StatusCode.UNSET),
    ;

    final valvirel.shadow.io.opentelemetry.api.trace.StatusCode inner;

    StatusCode(valvirel.shadow.io.opentelemetry.api.trace.StatusCode inner) {
        this.inner = inner;
    }

    /**
     * Unlisted shaded codes throw IllegalArgumentException, and null throws NullPointerException
     * from the switch.
     */
    static StatusCode fromInner(valvirel.shadow.io.opentelemetry.api.trace.StatusCode code) {
        return switch (code) {
            case ERROR -> ERROR;
            case OK -> OK;
            case UNSET -> UNSET;
            default -> throw new IllegalArgumentException("Unknown StatusCode: " + code);
        };
    }
}
