/*
 * Returns the agent name property only when the user set it explicitly; otherwise it returns an
 * empty string instead of any default value.
 */
package oceanic.portal;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

public final class AgentNamer {

    private static final String NO_NAME = "";

    public static String makeAgentName(AgentProperties propertyFile) {
        if (propertyFile.isSpecifiedByUser(AgentProperty.AGENT_NAME)) {
            return propertyFile.getValue(AgentProperty.AGENT_NAME);
        }
        return NO_NAME;
    }
}
