/*
 * Holds the objects created during agent startup: logger, instrumentation, properties, agent
 * identity, privileged context, manifest attributes and the agent jar's file name, so later steps
 * can read them from one place. All fields are final and set once by the protected constructor,
 * which only subclasses and code in the same package can call. The getters return the stored
 * references as they are.
 */
package oceanic.startup;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import oceanic.configuration.SimpleAgentIdentity;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;

public class StartupServices {
    private final Logger logger;
    private final AgentProperties properties;
    private final SimpleAgentIdentity agentIdentity;
    private final SimplePrivilegedContext privilegedContext;
    private final Instrumentation instrumentation;
    private final Map<String, String> manifest; // jar manifest
    private final String agentJarFilename;

    /**
     * No null checks are made, so a null passed here comes back unchanged from the matching
     * getter.
     */
    protected StartupServices(final Logger logger,
                              final Instrumentation instrumentation,
                              final AgentProperties agentProperties,
                              final SimpleAgentIdentity agentIdentity,
                              final SimplePrivilegedContext privilegedContext,
                              final Map<String, String> manifest,
                              final String agentJarFilename)
    {
        this.logger = logger;
        this.instrumentation = instrumentation;
        this.properties = agentProperties;
        this.agentIdentity = agentIdentity;
        this.privilegedContext = privilegedContext;
        this.manifest = manifest;
        this.agentJarFilename = agentJarFilename;
    }

    public Logger getLogger() {
        return logger;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public AgentProperties getProperties() {
        return properties;
    }

    public SimpleAgentIdentity getAgentIdentity() {
        return agentIdentity;
    }

    public SimplePrivilegedContext getPrivilegedContext() {
        return privilegedContext;
    }

    public Map<String, String> getManifest() {
        return manifest;
    }

    public String getAgentJarFilename() {
        return agentJarFilename;
    }
}
