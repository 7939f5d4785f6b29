package oceanic.properties;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oceanic.utils.FilePathUtils;
import oceanic.utils.StringUtils;

/**
 * Agent properties by key. What is accepted first stays: system properties are accepted before the properties
 * file, and an {@code oceanic.} name before its legacy {@code com.waratek.} name.
 */
public final class AgentPropertiesImpl implements AgentProperties {
    private static final String[] PREFIXES = {"oceanic.", "com.waratek."};

    /** Properties of a dedicated controller (Elasticsearch, relays) that the SaaS Portal does not use. */
    public static final Collection<AgentProperty> NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL = Collections.unmodifiableList(
        Arrays.asList(
            AgentProperty.CONTROLLER_RELAY, AgentProperty.CONTROLLER_RELAY_PORT,
            AgentProperty.CONTROLLER_RELAY_DAEMON, AgentProperty.CONTROLLER_RELAY_JAVA_PATH,
            AgentProperty.ELASTICSEARCH_PRESENT, AgentProperty.ELASTICSEARCH_HOST, AgentProperty.ELASTICSEARCH_PORT,
            AgentProperty.ELASTICSEARCH_SECURE, AgentProperty.ELASTICSEARCH_INDEX, AgentProperty.ELASTICSEARCH_KEY,
            AgentProperty.ELASTICSEARCH_USERNAME, AgentProperty.ELASTICSEARCH_PASSWORD,
            AgentProperty.ELASTICSEARCH_RELAY, AgentProperty.ELASTICSEARCH_RELAY_PORT));

    private final Map<String, PropertyValue> values = new LinkedHashMap<>();
    private final Set<String> specifiedByUser = new HashSet<>();
    private File propertiesFile;

    /** Accepts the agent properties of the map (others are ignored) that are not yet set, as given by the user. */
    public void acceptAgentProperties(Map<String, String> properties, File baseDir) {
        for (Map.Entry<String, PropertyValue> entry : agentPropertiesOf(properties, baseDir).entrySet()) {
            if (values.putIfAbsent(entry.getKey(), entry.getValue()) == null) {
                specifiedByUser.add(entry.getKey());
            }
        }
    }

    @Override
    public void updateProperties(Map<String, String> properties, File baseDir) {
        values.putAll(agentPropertiesOf(properties, baseDir));
    }

    private static Map<String, PropertyValue> agentPropertiesOf(Map<String, String> properties, File baseDir) {
        Map<String, PropertyValue> found = new LinkedHashMap<>();
        for (String prefix : PREFIXES) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) properties).entrySet()) {
                if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
                    continue;
                }
                String longName = (String) entry.getKey();
                if (longName.startsWith(prefix)) {
                    String key = longName.substring(prefix.length());
                    found.putIfAbsent(key, new PropertyValue(longName, resolve(key, (String) entry.getValue(), baseDir)));
                }
            }
        }
        return found;
    }

    private static String resolve(String key, String value, File baseDir) {
        for (AgentProperty property : AgentProperty.values()) {
            if (property.key().equals(key) && property.isPath() && !StringUtils.isBlank(value)) {
                return FilePathUtils.makeAbsoluteFile(baseDir, value).getPath();
            }
        }
        return value;
    }

    void setPropertiesFile(File file) {
        this.propertiesFile = file;
    }

    @Override
    public File propertiesFile() {
        return propertiesFile;
    }

    @Override
    public PropertyValue get(AgentProperty property) {
        return values.get(property.key());
    }

    @Override
    public String getValue(AgentProperty property) {
        PropertyValue value = get(property);
        return value == null ? null : value.value();
    }

    @Override
    public boolean getBooleanOrTrue(AgentProperty property) {
        return !"false".equalsIgnoreCase(getValue(property));
    }

    @Override
    public boolean getBooleanOrFalse(AgentProperty property) {
        return "true".equalsIgnoreCase(getValue(property));
    }

    @Override
    public boolean isSpecifiedByUser(AgentProperty property) {
        return specifiedByUser.contains(property.key());
    }

    @Override
    public Map<String, String> export() {
        Map<String, String> exported = new TreeMap<>();
        for (PropertyValue value : values.values()) {
            exported.put(value.longName(), value.value());
        }
        return exported;
    }
}
