package oceanic.portal.messages;

import oceanic.jsonsimple.JSONObject;

/**
 * A message received as a JSON object; {@link #set(JSONObject)} takes its fields.
 */
public abstract class ResponseMessage {

    public abstract void set(JSONObject json);

    /** The field as text (numbers too), or {@code null}. */
    protected static String getString(JSONObject json, String name) {
        Object value = json.get(name);
        return value == null ? null : value.toString();
    }

    /** The numeric field, or {@code null}. */
    protected static Long getLong(JSONObject json, String name) {
        Object value = json.get(name);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    protected static boolean getBoolean(JSONObject json, String name) {
        return Boolean.TRUE.equals(json.get(name));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
