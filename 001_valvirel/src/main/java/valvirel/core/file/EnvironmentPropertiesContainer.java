/*
 * Wraps an environment behind one type, whether it comes as a "KEY=value" string array, a map, a
 * two-column array, the process environment or null. The type offers lookup, an emptiness check,
 * conversion to a map or string array, and an editable form. Edits always happen on the map form:
 * makeEditable returns either the map wrapper itself or a new LinkedHashMap copy. A null source
 * becomes a shared empty container.
 */
package valvirel.core.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * hides simpler to handle types for environment variables behind one internal interface
 */
abstract class EnvironmentPropertiesContainer {
    /**
     * Only the first '=' splits name from value, so "A=b=c" gives name A and value "b=c".
     */
    private static final char EQUALS = '=';

    /**
     * remove and put return the same object so calls can be chained; only the map form implements
     * them.
     */
    private abstract static class EnvironmentPropertiesEditable extends EnvironmentPropertiesContainer {
        public abstract EnvironmentPropertiesEditable remove(final String key);
        public abstract EnvironmentPropertiesEditable put(final String key, final String value);
    }

    /**
     * makeEditable copies into a new LinkedHashMap because the map from System.getenv is
     * unmodifiable; lookups read SYSTEM_ENV directly.
     */
    static EnvironmentPropertiesContainer system() {
        return new EnvironmentPropertiesMap(SYSTEM_ENV) {
            @Override
            public EnvironmentPropertiesEditable makeEditable() {
                return new EnvironmentPropertiesMap(new LinkedHashMap<String, String>(values));
            }
        };
    }

    /**
     * A null array or map becomes the shared NULL_VALUE, which behaves as an empty environment.
     */
    static EnvironmentPropertiesContainer from(final String[] environmentArray) {
        if ( environmentArray == null ) {
            return NULL_VALUE;
        }
        return new EnvironmentPropertiesArray(environmentArray);
    }

    static EnvironmentPropertiesContainer from(final Map<String,String> environmentMap) {
        if ( environmentMap == null ) {
            return NULL_VALUE;
        }
        return new EnvironmentPropertiesMap(environmentMap);
    }

    public abstract String valueOf(final String name, final boolean caseSensitiveName);
    public abstract boolean isEmpty();
    public abstract EnvironmentPropertiesEditable makeEditable();
    public abstract String[] toStringArray();
    public abstract void putAllInto(final Map<String, String> patch);

    private static class EnvironmentPropertiesArray extends EnvironmentPropertiesContainer {
        private final String[] values;

        private EnvironmentPropertiesArray(final String[] values) {
            this.values = values;
        }

        @Override
        public String valueOf(final String name, final boolean caseSensitiveName) {
            for ( String keyValue : values ) {
                int keySeparator = keyValue.indexOf(EQUALS);
                if ( keySeparator > -1 && name.length() == keySeparator
                        && name.regionMatches(!caseSensitiveName, 0, keyValue, 0, keySeparator)) {
                    if ( keySeparator+1 <= keyValue.length() ) {
                        return keyValue.substring(keySeparator+1);
                    }
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            return values.length == 0;
        }

        @Override
        public void putAllInto(final Map<String, String> environmentMap) {
            new EnvironmentPropertiesMap(this).putAllInto(environmentMap);
        }

        @Override
        public String[] toStringArray() {
            // Returns the wrapped array itself, so changing it changes this container.
            return values;
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            // Builds a fresh map, so later put or remove calls leave the array untouched.
            return new EnvironmentPropertiesMap(this);
        }
    }

    private static class EnvironmentPropertiesMap extends EnvironmentPropertiesEditable {
        /**
         * Holds the caller's map itself, so put and remove write straight through to it.
         */
        protected final Map<String,String> values;

        public EnvironmentPropertiesMap(final Map<String,String> values) {
            this.values = values;
        }

        public EnvironmentPropertiesMap(EnvironmentPropertiesArray environmentArray) {
            this.values = environmentArrayToMap(environmentArray.values);
        }

        public EnvironmentPropertiesMap(EnvironmentProperties2DArray environment2Array) {
            this.values = environment2DArrayToMap(environment2Array.values);
        }

        @Override
        public String valueOf(final String name, final boolean caseSensitiveName) {
            for (Map.Entry<String,String> entry : values.entrySet()) {
                boolean nameMatches = caseSensitiveName
                        ? name.equals(entry.getKey())
                        : name.equalsIgnoreCase(entry.getKey());
                if ( nameMatches ) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public void putAllInto(final Map<String, String> environmentMap) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                environmentMap.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public EnvironmentPropertiesEditable remove(String key) {
            values.remove(key);
            return this;
        }

        @Override
        public EnvironmentPropertiesEditable put(String key, String value) {
            values.put(key,value);
            return this;
        }

        @Override
        public String[] toStringArray() {
            return environmentMapToArray(values);
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            // Returns this, not a copy, so edits change the map the container was built from.
            return this;
        }
    }

    private static class EnvironmentProperties2DArray extends EnvironmentPropertiesContainer {
        /**
         * Each row holds a name at index 0 and a value at index 1; a shorter row throws
         * ArrayIndexOutOfBoundsException.
         */
        private String[][] values;

        private EnvironmentProperties2DArray(String[][] values) {
            this.values = values;
        }

        @Override
        public String valueOf(String name, boolean caseSensitiveName) {
            for (String[] keyValue : values) {
                boolean nameMatches = caseSensitiveName
                        ? name.equals(keyValue[0])
                        : name.equalsIgnoreCase(keyValue[0]);
                if ( nameMatches ) {
                    return keyValue[1];
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            return values.length == 0;
        }

        @Override
        public void putAllInto(final Map<String, String> environmentMap) {
            for (String[] keyValue : values) {
                environmentMap.put(keyValue[0], keyValue[1]);
            }
        }

        @Override
        public String[] toStringArray() {
            return environment2DtoArray(values);
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(this);
        }
    }

    private static final String[] EMPTY_ARRAY = new String[0];
    /**
     * Joins each row as name=value, and a null part becomes the text "null" through string
     * concatenation.
     */
    static String[] environment2DtoArray(final String[][] environment2DArray) {
        String[] environmentArray = new String[environment2DArray.length];
        for( int e=0; e < environment2DArray.length; e++ ) {
            String[] entry = environment2DArray[e];
            environmentArray[e] = entry[0]+EQUALS+entry[1];
        }
        return environmentArray;
    }

    /**
     * Follows the map's iteration order, so a LinkedHashMap gives insertion order.
     */
    static String[] environmentMapToArray(final Map<String, String> environmentMap) {
        Set<Map.Entry<String,String>> entrySet = environmentMap.entrySet();
        String[] environmentArray = new String[entrySet.size()];
        int e=0;
        for( Map.Entry<String,String> entry : entrySet ) {
            environmentArray[e++] = entry.getKey()+EQUALS+entry.getValue();
        }
        return environmentArray;
    }

    static Map<String,String> environment2DArrayToMap(final String[][] environment2DArray) {
        // A repeated name replaces the earlier value but keeps its first position in the
        // LinkedHashMap.
        Map<String, String> environmentMap = new LinkedHashMap<>(environment2DArray.length);
        for( String[] keyValue : environment2DArray ) {
            environmentMap.put(keyValue[0], keyValue[1]);
        }
        return environmentMap;
    }

    /**
     * An entry without '=' becomes a name with an empty value, and for repeated names the last
     * value wins, unlike array lookup. For example, {"A=1","B","A=2"} gives {A=2, B=""}.
     */
    static Map<String,String> environmentArrayToMap(final String[] environmentArray) {
        Map<String, String> environmentMap = new LinkedHashMap<>(environmentArray.length);
        for( String keyValue : environmentArray ) {
            int keySeparator = keyValue.indexOf(EQUALS);
            if ( keySeparator > -1 ) {
                if ( keySeparator+1 > keyValue.length() ) {
                    environmentMap.put(keyValue.substring(0, keySeparator), "");
                    continue;
                }
                environmentMap.put(keyValue.substring(0, keySeparator), keyValue.substring(keySeparator+1,keyValue.length()));
            } else {
                environmentMap.put(keyValue,"");
            }
        }
        return environmentMap;
    }

    /**
     * Read once when the class loads, and every system() container shares this one map.
     */
    private static final Map<String,String> SYSTEM_ENV = System.getenv();

    /**
     * Acts as an empty environment. makeEditable hands out a new empty map each time, so edits
     * never reach this shared instance.
     */
    private static final EnvironmentPropertiesContainer NULL_VALUE = new EnvironmentPropertiesContainer() {
        @Override
        public String valueOf(final String name, final boolean caseSensitiveName) {
            return null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void putAllInto(final Map<String, String> environmentMap) {
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(new LinkedHashMap<String,String>());
        }

        @Override
        public String[] toStringArray() {
            return EMPTY_ARRAY;
        }
    };
}
