package oceanic.connectivity;

import oceanic.utils.StringUtils;

/** 
 * <p>
 * Credentials for basic authentication towards the Elasticsearch backend.<br>
 * A blank username is replaced by a default id, and a blank password is replaced by the API key.
 * </p><br>
 */
public final class ElasticsearchCredentials extends Credentials {

    private static final String BASIC_AUTHENTICATION_DEFAULT_ID = "instance";

    public ElasticsearchCredentials(String username, String password, String key) {
        // Example: ("", "", k) gives user "instance" with password k; a non-blank password is kept
        // and the key ignored.
        super(StringUtils.isBlank(username) ? BASIC_AUTHENTICATION_DEFAULT_ID : username,
              StringUtils.isBlank(password) ? key : password);
    }
}
