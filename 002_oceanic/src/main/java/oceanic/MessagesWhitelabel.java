/*
 * Holds the brand-dependent texts and the default properties file name as static constants, shared
 * by Messages and startup code. The values are set in a static initializer, and
 * DEFAULT_FILENAME_PROPERTY names the agent property for that file.
 */
package oceanic;

import oceanic.properties.AgentProperty;

public final class MessagesWhitelabel {

    public static final String
        AGENT_NAME,
        PLEASE_CONTACT, ENABLE_SHOW_START,
        DEFAULT_PROPERTIES_FILENAME ;

    //private constructor needed because this class is composed only from static members
    private MessagesWhitelabel() {
    }

    //@formatter:off
    static {
        // Each blank final must be assigned exactly once in this block, or the class fails to
        // compile.
        AGENT_NAME                  = "AAMS Agent";
        PLEASE_CONTACT              = "Please contact the Northwind Support team for assistance.";
        ENABLE_SHOW_START           = "Enable -Doceanic.ShowStart=true for more details.";
        DEFAULT_PROPERTIES_FILENAME = "oceanic.properties";
    }
    //@formatter:on

    public static final AgentProperty DEFAULT_FILENAME_PROPERTY = AgentProperty.OCEANIC_PROPERTIES;
}
