/*
 * Supplies the text for HTTP basic authentication; the built-in constant returns an empty string.
 */
package oceanic.connectivity;

public interface BasicAuthentication {

    String basicAuthFormat();

    BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication() {

        @Override
        public String basicAuthFormat() {
            return "";
        }
    };
}
