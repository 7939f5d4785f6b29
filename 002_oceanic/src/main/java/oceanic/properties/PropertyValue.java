/*
 * Holds a named property value. The name is fixed, and the value can be replaced only from within
 * the package. Both the constructor and the setter reject null with IllegalArgumentException.
 */
package oceanic.properties;

public class PropertyValue {

    private final String longName;

    private String value;

    PropertyValue(String longName, String value) {
        if (longName == null) {
            throw new IllegalArgumentException();
        }
        if (value == null) {
            throw new IllegalArgumentException();
        }

        this.longName = longName;
        this.value = value;
    }

    public String value() {
        return value;
    }

    void setValue(String newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException();
        }
        value = newValue;
    }

    public String longName() {
        return longName;
    }
}
