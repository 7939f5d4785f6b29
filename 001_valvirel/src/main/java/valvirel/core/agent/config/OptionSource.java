/*
 * Names where an option value came from. The two prefixed sources map a short option name to a
 * prefixed attribute name and recognise names carrying that prefix, while DEFAULT and PORTAL keep
 * names unchanged and accept any name.
 */
package valvirel.core.agent.config;

import java.util.EnumSet;

public enum OptionSource {
    DEFAULT,
    PORTAL,
    WARATEK_PROPERTY {
        private static final String WARATEK_PREFIX = "com.waratek.";

        @Override
        public String fullAttributeName(String name) {
            return WARATEK_PREFIX + name;
        }

        @Override
        boolean isAgentOption(String name) {
            return name.startsWith(WARATEK_PREFIX);
        }
    },
    OCEANIC {
        private static final String OCEANIC_PREFIX = "oceanic.";

        @Override
        public String fullAttributeName(String name) {
            // For example, "ShowStart" becomes "oceanic.ShowStart".
            return OCEANIC_PREFIX + name;
        }

        @Override
        boolean isAgentOption(String name) {
            return name.startsWith(OCEANIC_PREFIX);
        }
    };

    public static EnumSet<OptionSource> AGENT_STARTUP_OPTIONS = EnumSet.of(WARATEK_PROPERTY, OCEANIC);

    public String fullAttributeName(String name) {
        return name;
    }

    boolean isAgentOption(String name) {
        return true;
    }
}
