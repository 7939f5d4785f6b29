package oceanic.portal.messages;

import oceanic.jsonsimple.JSONObject;

/**
 * One item of an Elasticsearch bulk response: the status and error of one indexed event.
 */
public final class ElasticsearchBulkResponseIndex {
    private final Long status;
    private final Object error;

    ElasticsearchBulkResponseIndex(JSONObject action) {
        Object status = action.get("status");
        this.status = status instanceof Number ? Long.valueOf(((Number) status).longValue()) : null;
        this.error = action.get("error");
    }

    public Long getStatus() {
        return status;
    }

    public Object getError() {
        return error;
    }
}
