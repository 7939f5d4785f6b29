package oceanic.properties;

import java.util.Locale;

/**
 * A jasypt password based encryption algorithm for property values ({@code ENC(...)} and {@code ENC_<name>(...)}).
 */
public final class Algorithm {
    private static final String SEED = "oceanic.properties.Encryption";

    /** The algorithm of {@code ENC(...)} values. */
    public static final Algorithm LEGACY = new Algorithm("PBEWITHMD5ANDDES");

    /** The algorithm used when none is configured. */
    public static final Algorithm DEFAULT = new Algorithm("PBEWITHHMACSHA512ANDAES_256");

    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    /**
     * The algorithm of that name (any case); {@link #DEFAULT} when no name is given. A name the JVM does not
     * support fails when it is used.
     */
    public static Algorithm fromName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return DEFAULT;
        }
        String upperCase = name.trim().toUpperCase(Locale.ROOT);
        for (Algorithm known : new Algorithm[] {LEGACY, DEFAULT}) {
            if (known.name.equals(upperCase)) {
                return known;
            }
        }
        return new Algorithm(upperCase);
    }

    public String name() {
        return name;
    }

    /** The password the values are encrypted with. */
    String seed() {
        return SEED;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Algorithm && ((Algorithm) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
