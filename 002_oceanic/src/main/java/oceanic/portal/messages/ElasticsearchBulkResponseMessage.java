package oceanic.portal.messages;

import java.util.ArrayList;
import java.util.List;

import oceanic.jsonsimple.JSONArray;
import oceanic.jsonsimple.JSONObject;

/**
 * The response of the Elasticsearch bulk API: one item per event sent, each under its action ("index").
 */
public final class ElasticsearchBulkResponseMessage extends ResponseMessage {
    private ElasticsearchBulkResponseIndex[] items = new ElasticsearchBulkResponseIndex[0];
    private int requestedElementCount;

    @Override
    public void set(JSONObject json) {
        List<ElasticsearchBulkResponseIndex> found = new ArrayList<>();
        Object jsonItems = json.get("items");
        if (jsonItems instanceof JSONArray) {
            for (Object item : (JSONArray) jsonItems) {
                for (Object action : ((JSONObject) item).values()) {
                    found.add(new ElasticsearchBulkResponseIndex((JSONObject) action));
                }
            }
        }
        items = found.toArray(new ElasticsearchBulkResponseIndex[0]);
    }

    public ElasticsearchBulkResponseIndex[] getItems() {
        return items;
    }

    public int getRequestedElementCount() {
        return requestedElementCount;
    }

    public void setRequestedElementCount(int requestedElementCount) {
        this.requestedElementCount = requestedElementCount;
    }
}
