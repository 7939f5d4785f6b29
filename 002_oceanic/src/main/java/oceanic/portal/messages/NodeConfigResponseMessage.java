package oceanic.portal.messages;

import java.util.HashMap;
import java.util.Map;

import oceanic.jsonsimple.JSONObject;

/**
 * Agent properties the controller configures for the instance: a JSON object of property names to values.
 */
public final class NodeConfigResponseMessage extends ResponseMessage {
    private final Map<String, String> properties = new HashMap<>();

    @Override
    public void set(JSONObject json) {
        for (Object name : json.keySet()) {
            Object value = json.get(name);
            if (value != null) {
                properties.put(name.toString(), value.toString());
            }
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "NodeConfigResponseMessage" + properties.keySet();
    }
}
