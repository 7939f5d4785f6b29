package oceanic.portal.messages;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.MediaType;
import oceanic.jsonsimple.JSONAware;
import oceanic.jsonsimple.JSONObject;

/**
 * A message the agent sends to the controller, as a JSON object.
 */
public abstract class RequestMessage implements JSONAware {

    protected abstract JSONObject toJSON();

    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }

    public byte[] getBytes() {
        return JsonMessagesTranslator.mapRequestMessageToJsonAsBytes(this);
    }

    @Override
    public String toJSONString() {
        return toJSON().toJSONString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
