/*
 * Builds the agent properties in two passes. The first pass reads the JVM system properties and
 * resolves relative paths against the working directory. The second reads a properties file named
 * by one of two agent properties and resolves relative paths against that file's own directory.
 * The OCEANIC property is used when isSpecifiedByUser reports it; otherwise the WARATEK one is
 * used. File values are trimmed before they are applied. A missing or unreadable file leaves only
 * the system-property values in place.
 */
package oceanic.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import oceanic.Messages;
import oceanic.utils.FilePathUtils;

public final class PropertiesLoader {
    /**
     * Computed once when the class loads, so later changes to "user.dir" do not affect how
     * relative paths resolve.
     */
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private PropertiesLoader() {
        throw new UnsupportedOperationException();
    }

    public static AgentPropertiesImpl load() {
        AgentPropertiesImpl agentProperties = new AgentPropertiesImpl();
        // The raw cast is needed because Properties is a Map of Object to Object and cannot be
        // passed directly as a string map.
        agentProperties.acceptAgentProperties((Map) System.getProperties(), USER_DIR);

        AgentProperty actuallySpecifiedProperty = agentProperties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES) ?
                                                 AgentProperty.OCEANIC_PROPERTIES :
                                                 AgentProperty.WARATEK_PROPERTIES;

        PropertyValue eitherProperties = agentProperties.get(actuallySpecifiedProperty);

        final File oceanicPropertiesFile;
        final Map<String, String> propertiesFromFile;
        // If neither property has a value, there is no file to read, and only the system
        // properties apply.
        if (eitherProperties == null) {
            oceanicPropertiesFile = null;
            propertiesFromFile = null;
        } else {
            String oceanicPropertiesFileName = FilePathUtils.normalize(eitherProperties.value());
            oceanicPropertiesFile = FilePathUtils.makeAbsoluteFile(USER_DIR, oceanicPropertiesFileName);
            // The file is recorded before loading, so it stays set even when loading fails.
            agentProperties.setPropertiesFile(oceanicPropertiesFile);
            propertiesFromFile = loadProperties(actuallySpecifiedProperty, oceanicPropertiesFileName, oceanicPropertiesFile);

            if (propertiesFromFile != null) {
                trimPropertyValues(propertiesFromFile);
            }
        }

        if (propertiesFromFile != null) {
            // File entries resolve relative paths against the file's parent directory. For
            // example, "conf/x.properties" under "/app" resolves against "/app/conf".
            agentProperties.acceptAgentProperties(propertiesFromFile, oceanicPropertiesFile.getParentFile());
            // Here eitherProperties is non-null, because propertiesFromFile is set only in the
            // branch above. The property value is rewritten to the absolute file path.
            eitherProperties.setValue(oceanicPropertiesFile.getAbsolutePath());
        }

        return agentProperties;
    }

    private static void trimPropertyValues(final Map<String, String> propertiesFromFile) {
        for (Map.Entry<String, String> entry : propertiesFromFile.entrySet()) {
            // This writes back into the loaded Properties. Properties.load never stores null
            // values, so trim cannot fail here. A value such as "on  " becomes "on".
            entry.setValue(entry.getValue().trim());
        }
    }

    private static Map<String, String> loadProperties(AgentProperty property, String fileName, File from) {
        try {
            FileInputStream fis = new FileInputStream(from);
            try {
                Properties props = new Properties();
                props.load(fis);
                return (Map) props;
            } finally {
                // The finally block closes the stream even when load throws.
                fis.close();
            }
        } catch (FileNotFoundException ignored) {
            // A missing file prints an error naming the file and the property. Any other
            // IOException returns null silently.
            System.err.println(Messages.ERROR_PREFIX + Messages.invalidAgentPropertiesFile(fileName, property));
        } catch (IOException ignored) {}

        return null;
    }
}
