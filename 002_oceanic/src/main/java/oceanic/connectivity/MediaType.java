package oceanic.connectivity;

/**
 * Content types of the messages the agent sends.
 */
public enum MediaType {
    APPLICATION_JSON("application/json");

    private final String contentType;

    MediaType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
