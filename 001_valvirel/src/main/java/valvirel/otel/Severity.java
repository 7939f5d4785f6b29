/*
 * Mirrors the shaded OpenTelemetry log severities one to one, with each constant holding its
 * matching shaded constant in inner. Converting outward reads inner. fromInner maps back through a
 * switch and throws IllegalArgumentException for any value the switch does not list.
 */
package valvirel.otel;

public enum Severity {

  /**
   * Declaration order runs from FATAL down to TRACE4, with UNDEFINED_SEVERITY_NUMBER last. Because
   * of this, ordinal and compareTo follow this order.
   */
  FATAL(valvirel.shadow.io.opentelemetry.api.logs.Severity.FATAL),
  FATAL2(valvirel.shadow.io.opentelemetry.api.logs.Severity.FATAL2),
  FATAL3(valvirel.shadow.io.opentelemetry.api.logs.Severity.FATAL3),
  FATAL4(valvirel.shadow.io.opentelemetry.api.logs.Severity.FATAL4),
  ERROR(valvirel.shadow.io.opentelemetry.api.logs.Severity.ERROR),
  ERROR2(valvirel.shadow.io.opentelemetry.api.logs.Severity.ERROR2),
  ERROR3(valvirel.shadow.io.opentelemetry.api.logs.Severity.ERROR3),
  ERROR4(valvirel.shadow.io.opentelemetry.api.logs.Severity.ERROR4),
  WARN(valvirel.shadow.io.opentelemetry.api.logs.Severity.WARN),
  WARN2(valvirel.shadow.io.opentelemetry.api.logs.Severity.WARN2),
  WARN3(valvirel.shadow.io.opentelemetry.api.logs.Severity.WARN3),
  WARN4(valvirel.shadow.io.opentelemetry.api.logs.Severity.WARN4),
  INFO(valvirel.shadow.io.opentelemetry.api.logs.Severity.INFO),
  INFO2(valvirel.shadow.io.opentelemetry.api.logs.Severity.INFO2),
  INFO3(valvirel.shadow.io.opentelemetry.api.logs.Severity.INFO3),
  INFO4(valvirel.shadow.io.opentelemetry.api.logs.Severity.INFO4),
  DEBUG(valvirel.shadow.io.opentelemetry.api.logs.Severity.DEBUG),
  DEBUG2(valvirel.shadow.io.opentelemetry.api.logs.Severity.DEBUG2),
  DEBUG3(valvirel.shadow.io.opentelemetry.api.logs.Severity.DEBUG3),
  DEBUG4(valvirel.shadow.io.opentelemetry.api.logs.Severity.DEBUG4),
  TRACE(valvirel.shadow.io.opentelemetry.api.logs.Severity.TRACE),
  TRACE2(valvirel.shadow.io.opentelemetry.api.logs.Severity.TRACE2),
  TRACE3(valvirel.shadow.io.opentelemetry.api.logs.Severity.TRACE3),
  TRACE4(valvirel.shadow.io.opentelemetry.api.logs.Severity.TRACE4),
  UNDEFINED_SEVERITY_NUMBER(valvirel.shadow.io.opentelemetry.api.logs.Severity.UNDEFINED_SEVERITY_NUMBER),
  ;

  /**
   * This is the shaded constant that the value converts to, set once by the constructor.
   */
  final valvirel.shadow.io.opentelemetry.api.logs.Severity inner;

  Severity(valvirel.shadow.io.opentelemetry.api.logs.Severity inner) {
    this.inner = inner;
  }

  /**
   * Maps each shaded constant to the constant with the same name here. For example, a shaded WARN3
   * returns WARN3.
   */
  static Severity fromInner(valvirel.shadow.io.opentelemetry.api.logs.Severity severity) {
    // Switching on a null enum throws NullPointerException, so a null argument never reaches the
    // IllegalArgumentException below.
    switch (severity) {
      case FATAL: return FATAL;
      case FATAL2: return FATAL2;
      case FATAL3: return FATAL3;
      case FATAL4: return FATAL4;
      case ERROR: return ERROR;
      case ERROR2: return ERROR2;
      case ERROR3: return ERROR3;
      case ERROR4: return ERROR4;
      case WARN: return WARN;
      case WARN2: return WARN2;
      case WARN3: return WARN3;
      case WARN4: return WARN4;
      case INFO: return INFO;
      case INFO2: return INFO2;
      case INFO3: return INFO3;
      case INFO4: return INFO4;
      case DEBUG: return DEBUG;
      case DEBUG2: return DEBUG2;
      case DEBUG3: return DEBUG3;
      case DEBUG4: return DEBUG4;
      case TRACE: return TRACE;
      case TRACE2: return TRACE2;
      case TRACE3: return TRACE3;
      case TRACE4: return TRACE4;
      case UNDEFINED_SEVERITY_NUMBER: return UNDEFINED_SEVERITY_NUMBER;
    }
    // This is reached only when the shaded enum has a constant that the switch lacks. Java also
    // requires a statement after a non-exhaustive enum switch for the method to compile.
    throw new IllegalArgumentException("Unknown inner Severity value: " + severity);
  }
}
