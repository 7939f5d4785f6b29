/*
 * Wraps an OpenTelemetry attribute set so metric calls can carry attributes through this package's
 * own types. Sets come from empty(), from the of overloads taking one to six key and value pairs,
 * or from an AttributesBuilder; each unwraps the given AttributeKey wrappers to their inner keys
 * and wraps the resulting inner set. toBuilder goes the other way, turning a set into a builder so
 * pairs can be added or removed and a new set built.
 */
package valvirel.otel;

public class Attributes {
  final valvirel.shadow.io.opentelemetry.api.common.Attributes inner;

  /**
   * Package-private: instances are made by the factories here and by AttributesBuilder.build, and
   * DoubleCounter.add reads the inner field.
   */
  Attributes(final valvirel.shadow.io.opentelemetry.api.common.Attributes inner) {
    this.inner = inner;
  }

  public static AttributesBuilder builder() {
    return new AttributesBuilder(valvirel.shadow.io.opentelemetry.api.common.Attributes.builder());
  }

  /**
   * Wraps the inner empty set, for calls that take attributes when none apply.
   */
  public static Attributes empty() {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.empty());
  }

  /**
   * The type parameter ties the value to its key, so passing a String value for a key from longKey
   * fails at compile time.
   */
  public static <T> Attributes of(final AttributeKey<T> key,
                                  final T value) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key.inner, value));
  }

  /**
   * Pairs reach the inner factory in the given order; the overloads differ only in how many pairs
   * they take.
   */
  public static <T, U> Attributes of(final AttributeKey<T> key1,
                                     final T value1,
                                     final AttributeKey<U> key2,
                                     final U value2) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key1.inner, value1,
        key2.inner, value2));
  }

  public static <T, U, V> Attributes of(final AttributeKey<T> key1,
                                        final T value1,
                                        final AttributeKey<U> key2,
                                        final U value2,
                                        final AttributeKey<V> key3,
                                        final V value3) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key1.inner, value1,
        key2.inner, value2,
        key3.inner, value3));
  }

  public static <T, U, V, W> Attributes of(final AttributeKey<T> key1,
                                           final T value1,
                                           final AttributeKey<U> key2,
                                           final U value2,
                                           final AttributeKey<V> key3,
                                           final V value3,
                                           final AttributeKey<W> key4,
                                           final W value4) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key1.inner, value1,
        key2.inner, value2,
        key3.inner, value3,
        key4.inner, value4));
  }

  public static <T, U, V, W, X> Attributes of(final AttributeKey<T> key1,
                                              final T value1,
                                              final AttributeKey<U> key2,
                                              final U value2,
                                              final AttributeKey<V> key3,
                                              final V value3,
                                              final AttributeKey<W> key4,
                                              final W value4,
                                              final AttributeKey<X> key5,
                                              final X value5) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key1.inner, value1,
        key2.inner, value2,
        key3.inner, value3,
        key4.inner, value4,
        key5.inner, value5));
  }

  /**
   * Six pairs is the most one call here accepts; larger sets go through builder() and repeated put
   * calls.
   */
  public static <T, U, V, W, X, Y> Attributes of(final AttributeKey<T> key1,
                                                 final T value1,
                                                 final AttributeKey<U> key2,
                                                 final U value2,
                                                 final AttributeKey<V> key3,
                                                 final V value3,
                                                 final AttributeKey<W> key4,
                                                 final W value4,
                                                 final AttributeKey<X> key5,
                                                 final X value5,
                                                 final AttributeKey<Y> key6,
                                                 final Y value6) {
    return new Attributes(valvirel.shadow.io.opentelemetry.api.common.Attributes.of(
        key1.inner, value1,
        key2.inner, value2,
        key3.inner, value3,
        key4.inner, value4,
        key5.inner, value5,
        key6.inner, value6
    ));
  }

  /**
   * Returns a builder seeded with this set's pairs, wrapping the inner set's own builder; building
   * it yields a new Attributes and leaves this one as it is.
   */
  public AttributesBuilder toBuilder() {
    return new AttributesBuilder(this.inner.toBuilder());
  }
}
