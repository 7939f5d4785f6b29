/*
 * Lets wrapped measurements expose their shaded object so that batch callbacks can register them.
 */
package valvirel.otel;

public interface ObservableMeasurement {

  valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement internalToOtel();
}
