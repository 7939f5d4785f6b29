package valvirel.core.security.xml;

/**
 * An entity declared in a DTD: {@code <!ENTITY name "value">} (internal), {@code <!ENTITY name SYSTEM "uri">}
 * (external), or the same with {@code %} for a parameter entity.
 */
public final class Entity implements Externable {

    private final String name;
    private final boolean parameter;
    private final String value;
    private final Source source;

    Entity(String name, boolean parameter, String value, Source source) {
        this.name = name;
        this.parameter = parameter;
        this.value = value;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    boolean isParameter() {
        return parameter;
    }

    /**
     * @return the replacement text of an internal entity, empty for an external one
     */
    String getValue() {
        return value;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public String toString() {
        return parameter ? "%" + name : name;
    }
}
