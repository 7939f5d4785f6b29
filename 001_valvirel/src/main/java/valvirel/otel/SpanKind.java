/*
 * Mirrors the shaded OpenTelemetry SpanKind constant for constant. Each constant holds its
 * counterpart in inner so that wrappers can forward it, and fromInner maps back the other way.
 */
package valvirel.otel;

public enum SpanKind {
    CLIENT(valvirel.shadow.io.opentelemetry.api.trace.SpanKind.CLIENT),
    CONSUMER(valvirel.shadow.io.opentelemetry.api.trace.SpanKind.CONSUMER),
    INTERNAL(valvirel.shadow.io.opentelemetry.api.trace.SpanKind.INTERNAL),
    PRODUCER(valvirel.shadow.io.opentelemetry.api.trace.SpanKind.PRODUCER),
    SERVER(valvirel.shadow.io.opentelemetry.api.trace.SpanKind.SERVER),
    ;

    final valvirel.shadow.io.opentelemetry.api.trace.SpanKind inner;

    SpanKind(valvirel.shadow.io.opentelemetry.api.trace.SpanKind inner) {
        this.inner = inner;
    }

    /**
     * A shaded constant not listed here throws IllegalArgumentException, and a null kind makes the
     * switch throw NullPointerException.
     */
    static SpanKind fromInner(valvirel.shadow.io.opentelemetry.api.trace.SpanKind kind) {
        return switch (kind) {
            case CLIENT -> CLIENT;
            case CONSUMER -> CONSUMER;
            case INTERNAL -> INTERNAL;
            case PRODUCER -> PRODUCER;
            case SERVER -> SERVER;
            default -> throw new IllegalArgumentException("Unknown SpanKind: " + kind);
        };
    }
}
