package valvirel.core.tainting;

import java.util.Collections;
import java.util.Map;

/**
 * Describes where tainted data came from (the request it was read from, ...). The extensions
 * are reported as event extensions when tainted data reaches a sink.
 */
public abstract class TaintDescription {

    public static final TaintDescription UNAVAILABLE_REQUEST_DESCRIPTION = new Fixed("unavailable request");

    public static final TaintDescription BUILT_IN_SELF_TEST_DESCRIPTION = new Fixed("built-in self test");

    public static final TaintDescription DISABLED_DESCRIPTION = new Fixed("disabled");

    public static TaintDescription fromKeyValuePair(final String key, final String value) {
        return new Fixed(key, value);
    }

    protected TaintDescription() {
    }

    public abstract Map<String, String> getExtensions();

    @Override
    public String toString() {
        return getExtensions().toString();
    }

    private static final class Fixed extends TaintDescription {

        private final String name;

        private final Map<String, String> extensions;

        Fixed(final String name) {
            this.name = name;
            this.extensions = Collections.emptyMap();
        }

        Fixed(final String key, final String value) {
            this.name = null;
            this.extensions = Collections.singletonMap(key, value);
        }

        @Override
        public Map<String, String> getExtensions() {
            return extensions;
        }

        @Override
        public String toString() {
            return name != null ? name : super.toString();
        }
    }
}
