package oceanic.properties;

import java.io.File;
import java.util.Map;

/**
 * The agent properties given by the user (system properties and the properties file) and by the controller.
 */
public interface AgentProperties {
    /** The value as given, or {@code null} when not given. */
    PropertyValue get(AgentProperty property);

    /** The value as given, or {@code null} when not given. */
    String getValue(AgentProperty property);

    /** {@code false} only when the value is "false" (any case). */
    boolean getBooleanOrTrue(AgentProperty property);

    /** {@code true} only when the value is "true" (any case). */
    boolean getBooleanOrFalse(AgentProperty property);

    /** Whether the user gave the property, as a system property or in the properties file. */
    boolean isSpecifiedByUser(AgentProperty property);

    /** The properties file read, or {@code null}. */
    File propertiesFile();

    /** Every agent property (also those only the core reads) by its full name, values as given. */
    Map<String, String> export();

    /** Takes the agent properties of the map over the current ones; relative paths are relative to baseDir. */
    void updateProperties(Map<String, String> properties, File baseDir);
}
