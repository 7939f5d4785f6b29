package valvirel.core.logging;

/**
 * A key and value attached to a log message.
 */
public final class LogKV {
    private final String key;
    private final String value;

    public LogKV(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
