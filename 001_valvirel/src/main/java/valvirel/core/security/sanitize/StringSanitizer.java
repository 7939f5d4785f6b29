package valvirel.core.security.sanitize;

import java.util.Locale;

/**
 * Classifies a request payload by what it would be if written into an HTML page; its name is the reason a
 * sanitization event reports. {@link #match(String)} returns the first kind, in declaration order, that the
 * payload is.
 */
public enum StringSanitizer {
    /** Markup: a start or end tag, a comment, a declaration or a processing instruction. */
    HTML_MARKUP(false) {
        @Override
        boolean matches(final String value) {
            for (int i = value.indexOf('<'); i >= 0 && i + 1 < value.length(); i = value.indexOf('<', i + 1)) {
                final char next = value.charAt(i + 1);
                if (Character.isLetter(next) || next == '/' || next == '!' || next == '?') {
                    return true;
                }
            }
            return false;
        }
    },
    /** A URL that runs script when followed. */
    SCRIPT_URL(false) {
        @Override
        boolean matches(final String value) {
            final String url = withoutWhitespaceAndControls(value).toLowerCase(Locale.ROOT);
            return url.startsWith("javascript:") || url.startsWith("vbscript:") || url.startsWith("data:");
        }
    },
    /** Escaped markup characters, whose meaning depends on how often and where the page decodes them. */
    UNDETERMINED(false) {
        @Override
        boolean matches(final String value) {
            final String lower = value.toLowerCase(Locale.ROOT);
            return lower.contains("&#") || lower.contains("&lt") || lower.contains("&gt")
                    || lower.contains("%3c") || lower.contains("%3e") || lower.contains("\\u003c");
        }
    },
    /** Anything else: text that stays text. */
    TEXT(true) {
        @Override
        boolean matches(final String value) {
            return true;
        }
    };

    private static final StringSanitizer[] KINDS = values();

    private final boolean safe;

    StringSanitizer(final boolean safe) {
        this.safe = safe;
    }

    abstract boolean matches(String value);

    public boolean isSafe() {
        return safe;
    }

    public static StringSanitizer match(final String value) {
        for (StringSanitizer kind : KINDS) {
            if (kind.matches(value)) {
                return kind;
            }
        }
        return TEXT;
    }

    private static String withoutWhitespaceAndControls(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c > ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
