/*
 * Maps each of the two configurable HTTP endpoints to the agent property keys for its host, port,
 * secure flag, relay and relay port, plus a label for messages.
 * HttpEndpointConfiguration.fromProperties reads an endpoint through these accessors, so adding an
 * endpoint means adding a constant that implements all six abstract methods.
 */
package oceanic.configuration;

import oceanic.properties.AgentProperty;

enum EndpointProperties {
    PORTAL {
        @Override
        public String label() {
            // The PORTAL label is "Controller", so validation messages for the dedicated portal
            // endpoint name the controller; the SaaS Portal path passes its own "Web Portal" label
            // instead.
            return "Controller";
        }

        @Override
        public AgentProperty host() {
            return AgentProperty.CONTROLLER_HOST;
        }

        @Override
        public AgentProperty port() {
            return AgentProperty.CONTROLLER_PORT;
        }

        @Override
        public AgentProperty secure() {
            return AgentProperty.CONTROLLER_SECURE;
        }

        @Override
        public AgentProperty relay() {
            return AgentProperty.CONTROLLER_RELAY;
        }

        @Override
        public AgentProperty relayPort() {
            return AgentProperty.CONTROLLER_RELAY_PORT;
        }
    },
    ELASTIC_SEARCH {
        @Override
        public String label() {
            return "Elasticsearch";
        }

        @Override
        public AgentProperty host() {
            return AgentProperty.ELASTICSEARCH_HOST;
        }

        @Override
        public AgentProperty port() {
            return AgentProperty.ELASTICSEARCH_PORT;
        }

        @Override
        public AgentProperty secure() {
            return AgentProperty.ELASTICSEARCH_SECURE;
        }

        @Override
        public AgentProperty relay() {
            return AgentProperty.ELASTICSEARCH_RELAY;
        }

        @Override
        public AgentProperty relayPort() {
            return AgentProperty.ELASTICSEARCH_RELAY_PORT;
        }
    };

    public abstract String label();
    public abstract AgentProperty host();
    public abstract AgentProperty port();
    public abstract AgentProperty secure();
    public abstract AgentProperty relay();
    public abstract AgentProperty relayPort();
}
