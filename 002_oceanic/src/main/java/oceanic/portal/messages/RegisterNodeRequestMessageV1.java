package oceanic.portal.messages;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.jsonsimple.JSONArray;
import oceanic.jsonsimple.JSONObject;
import oceanic.portal.ApplicationFingerprint;

/**
 * Registers a new instance with the controller.
 */
public final class RegisterNodeRequestMessageV1 extends RequestMessage {
    private final Product product;
    private final ArmrInfo armrInfo;
    private final String agentVersion;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final String containerId;
    private final String controllerKey;
    private final String name;

    public RegisterNodeRequestMessageV1(Product product, ArmrInfo armrInfo, String agentVersion,
                                        ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
                                        String containerId, String controllerKey, String name) {
        this.product = product;
        this.armrInfo = armrInfo;
        this.agentVersion = agentVersion;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.containerId = containerId;
        this.controllerKey = controllerKey;
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("product", product.getProductName());
        json.put("agentVersion", agentVersion);
        if (armrInfo.getVersions() != null) {
            json.put("armrVersions", ArmrInfo.toString(armrInfo.getVersions()));
        }
        JSONArray models = new JSONArray();
        for (String model : armrInfo.getModels()) {
            models.add(model);
        }
        json.put("armrModels", models);
        json.put("applicationPath", applicationFingerprint.getApplicationPath());
        json.put("applicationArgs", applicationFingerprint.getApplicationArgs());
        json.put("nodeFingerprint", nodeFingerprint.toJSON());
        json.put("containerId", containerId);
        json.put("controllerKey", controllerKey);
        json.put("name", name);
        return json;
    }
}
