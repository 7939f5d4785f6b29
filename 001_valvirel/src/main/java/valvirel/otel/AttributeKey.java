/*
 * Wraps an OpenTelemetry attribute key from the valvirel.shadow package so callers can build typed
 * keys without touching that package directly. Each static factory fixes the value type (boolean,
 * double, long, string, or a list of one of these) and delegates to the matching inner factory,
 * while Attributes and AttributesBuilder read the inner key when they forward keys.
 */
package valvirel.otel;

import java.util.List;

public class AttributeKey<T> {
  final valvirel.shadow.io.opentelemetry.api.common.AttributeKey<T> inner;

  /**
   * Package-private, so only classes in this package wrap inner keys; AttributesBuilder.removeIf
   * uses it to hand wrapped keys to a predicate.
   */
  AttributeKey(final valvirel.shadow.io.opentelemetry.api.common.AttributeKey<T> inner) {
    this.inner = inner;
  }

  public static AttributeKey<List<Boolean>> booleanArrayKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.booleanArrayKey(key));
  }

  public static AttributeKey<Boolean> booleanKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.booleanKey(key));
  }

  public static AttributeKey<List<Double>> doubleArrayKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.doubleArrayKey(key));
  }

  public static AttributeKey<Double> doubleKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.doubleKey(key));
  }

  public static AttributeKey<List<Long>> longArrayKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.longArrayKey(key));
  }

  public static AttributeKey<Long> longKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.longKey(key));
  }

  public static AttributeKey<List<String>> stringArrayKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.stringArrayKey(key));
  }

  public static AttributeKey<String> stringKey(final String key) {
    return new AttributeKey<>(valvirel.shadow.io.opentelemetry.api.common.AttributeKey.stringKey(key));
  }

  /**
   * Two wrappers are equal when their inner keys are equal, so a newly wrapped key matches one
   * from a factory call with the same name and type; a null argument fails the instanceof test and
   * gives false.
   */
  @Override
  public boolean equals(final Object object) {
    return object instanceof AttributeKey &&
        this.inner.equals(((AttributeKey<?>) object).inner);
  }

  @Override
  public int hashCode() {
    return this.inner.hashCode();
  }
}
