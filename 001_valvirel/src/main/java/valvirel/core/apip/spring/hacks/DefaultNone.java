package valvirel.core.apip.spring.hacks;

/**
 * Spring marks an annotation attribute left at its default with {@code ValueConstants.DEFAULT_NONE}
 * (annotation attributes cannot be null); this turns that marker back into null.
 */
public final class DefaultNone {

  /** The value of {@code org.springframework.web.bind.annotation.ValueConstants.DEFAULT_NONE}. */
  private static final String DEFAULT_NONE = "\n\t\t\n\t\t\n\uE000\uE001\uE002\n\t\t\t\t\n";

  private DefaultNone() { throw new UnsupportedOperationException(); }

  public static String undefault(final String value) {
    return DEFAULT_NONE.equals(value) ? null : value;
  }

}
