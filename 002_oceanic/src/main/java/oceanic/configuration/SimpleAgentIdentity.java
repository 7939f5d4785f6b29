package oceanic.configuration;

/**
 * The agent's name (given by the user) and id (assigned by the controller); published to the core as the
 * "configuration.agentIdentity" capability.
 */
public final class SimpleAgentIdentity {
    private volatile String id;
    private volatile String name;

    public SimpleAgentIdentity(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
