/*
 * Wraps an OpenTelemetry attributes builder; each method forwards to the inner builder and returns
 * this, so calls chain until build() wraps the finished inner set in an Attributes. Keys come
 * either as AttributeKey wrappers, unwrapped to their inner key, or as plain names with a
 * primitive or String value.
 */
package valvirel.otel;

import java.util.List;

public class AttributesBuilder {
  final valvirel.shadow.io.opentelemetry.api.common.AttributesBuilder inner;

  AttributesBuilder(final valvirel.shadow.io.opentelemetry.api.common.AttributesBuilder inner) {
    this.inner = inner;
  }

  public Attributes build() {
    return new Attributes(this.inner.build());
  }

  /**
   * Accepts an int for a long-typed key; the value widens to long, so 5 is stored as 5L.
   */
  public <T> AttributesBuilder put(final AttributeKey<Long> key,
                                   final int value) {
    this.inner.put(key.inner, value);
    return this;
  }

  /**
   * Varargs form for list-typed keys: the values array goes to the inner builder, which stores the
   * values as the list for that key.
   */
  @SuppressWarnings("varargs")
  public <T> AttributesBuilder put(final AttributeKey<List<T>> key,
                                   final T... values) {
    this.inner.put(key.inner, values);
    return this;
  }

  public <T> AttributesBuilder put(final AttributeKey<T> key, final T value) {
    this.inner.put(key.inner, value);
    return this;
  }

  public AttributesBuilder put(final String key, final boolean value) {
    this.inner.put(key, value);
    return this;
  }

  public AttributesBuilder put(final String key, final boolean... values) {
    this.inner.put(key, values);
    return this;
  }

  public AttributesBuilder put(final String key, final double value) {
    this.inner.put(key, value);
    return this;
  }

  public AttributesBuilder put(final String key, final double... values) {
    this.inner.put(key, values);
    return this;
  }

  public AttributesBuilder put(final String key, final long value) {
    this.inner.put(key, value);
    return this;
  }

  public AttributesBuilder put(final String key, final long... values) {
    this.inner.put(key, values);
    return this;
  }

  public AttributesBuilder put(final String key, final String value) {
    this.inner.put(key, value);
    return this;
  }

  public AttributesBuilder put(final String key, final String... values) {
    this.inner.put(key, values);
    return this;
  }

  public AttributesBuilder putAll(final Attributes other) {
    this.inner.putAll(other.inner);
    return this;
  }

  public AttributesBuilder remove(final AttributeKey<?> key) {
    this.inner.remove(key.inner);
    return this;
  }

  /**
   * The inner builder tests its own keys, so each is wrapped in a new AttributeKey before the
   * predicate sees it; because AttributeKey equality follows the inner key, the predicate can
   * compare against keys from the factory methods.
   */
  public AttributesBuilder removeIf(Predicate predicate) {
    this.inner.removeIf(key -> predicate.test(new AttributeKey<>(key)));
    return this;
  }

  public interface Predicate {
    boolean test(final AttributeKey<?> key);
  }
}
