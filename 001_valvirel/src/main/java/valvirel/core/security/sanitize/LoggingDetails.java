/*
 * Describes where a value being sanitized came from: a label such as REQUEST_PARAM["id"] plus a
 * class. Inspector overwrites both through update as it walks map keys and object fields. The
 * factory methods build the request-level labels, and getPlainAttributeName recovers the bare name
 * for reports.
 */
package valvirel.core.security.sanitize;

public class LoggingDetails {

    private static final String INITIAL_ATTRIBUTE_NAME = "UNNAMED_STRING";

    /**
     * Starts as String.class and becomes the class of the containing map or object once update
     * runs.
     */
    private Class<?> cls = String.class;

    private String attributeName;

    public static LoggingDetails requestPathVariable(final String name) {
        return new LoggingDetails("REQUEST_PATH_VARIABLE[\"" + name + "\"]");
    }

    public static LoggingDetails requestParameter(final String paramName) {
        return new LoggingDetails("REQUEST_PARAM[\"" + paramName + "\"]");
    }

    public static LoggingDetails requestParameterMap(final String mapName) {
        return new LoggingDetails("REQUEST_PARAM_MAP[\"" + mapName + "\"]");
    }

    public static LoggingDetails requestParameterValues(final String paramName) {
        return new LoggingDetails("REQUEST_PARAM_VALUES[\"" + paramName + "\"]");
    }

    static String formatAsMapKey(final String mapKey) {
        return "MAP_KEY[\"" + mapKey + "\"]";
    }

    static String formatAsObjectField(final String field) {
        return "OBJECT_FIELD[\"" + field + "\"]";
    }

    public static LoggingDetails multipartFormDataParameter(final String formParam) {
        return new LoggingDetails("MULTIPART_FORM_DATA_PARAMETER[\"" + formParam + "\"]");
    }

    public static LoggingDetails multipartFormDataFile(final String formFileName) {
        return new LoggingDetails("MULTIPART_FORM_DATA_FILE[\"" + formFileName + "\"]");
    }

    public LoggingDetails() {
        this(INITIAL_ATTRIBUTE_NAME);
    }

    private LoggingDetails(final String attributeName) {
        this.attributeName = attributeName;
    }

    public Class<?> getCls() {
        return this.cls;
    }

    public String getFormattedAttributeName() {
        return this.attributeName;
    }

    public String getPlainAttributeName() {
        // Takes the text between the first and the last double quote. For example,
        // REQUEST_PARAM["id"] gives id, and MAP_KEY["a"b"] gives a"b. The default UNNAMED_STRING
        // has no quote and yields an empty string.
        final int index1 = this.attributeName.indexOf('"') + 1;
        if (index1 == 0) {
            return "";
        }
        final int index2 = this.attributeName.lastIndexOf('"');
        return this.attributeName.substring(index1, index2);
    }

    void update(final Object object, final String attributeName) {
        update(object.getClass(), attributeName);
    }

    private void update(final Class<?> cls, final String attributeName) {
        this.cls = cls;
        this.attributeName = attributeName;
    }

}
