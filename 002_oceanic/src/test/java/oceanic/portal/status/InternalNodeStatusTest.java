package oceanic.portal.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oceanic.jsonsimple.JSONObject;
import oceanic.jsonsimple.parser.JSONParser;
import oceanic.portal.messages.NodeStatusResponseMessage;

/**
 * How the controller's node status answer (its JSON, or the HTTP status it gives instead) sets the node status.
 */
class InternalNodeStatusTest {

    private static NodeStatusResponseMessage answer(String json) throws Exception {
        NodeStatusResponseMessage response = new NodeStatusResponseMessage();
        response.set((JSONObject) new JSONParser().parse(json));
        return response;
    }

    @Test
    void rulesAreFetchedOnlyWhenTheirChecksumDiffers() throws Exception {
        InternalNodeStatus status = new InternalNodeStatus();
        NodeStatusResponseMessage response = answer(
            "{\"deleted\":false,\"assigned\":true,\"rulesChecksum\":\"ABC123\",\"pollInterval\":15,\"eventsBatchSize\":50}");
        assertEquals(15, response.getPollInterval());
        assertEquals(50L, response.getEventsBatchSize());

        status.update(response, null);
        assertTrue(status.isNodeAssignedToApplication() && status.isConfigurationRefreshRequired());
        status.update(response, "abc123");
        assertFalse(status.isConfigurationRefreshRequired());
    }

    @Test
    void refusalsAndUnknownNodesComeAsHttpStatus() {
        InternalNodeStatus status = new InternalNodeStatus();
        status.update(new NodeStatusResponseMessage(404), null);
        assertTrue(status.isRegistrationRequired() && !status.isUnAuthorized());
        status.update(new NodeStatusResponseMessage(403), null);
        assertTrue(status.isUnAuthorized() && !status.isRegistrationRequired());
        status.onSuccessfulRegistration();
        assertFalse(status.isUnAuthorized());
    }
}
