package valvirel.core.apip.integration;

/**
 * The id of the node the discovered APIs are reported for.
 */
public interface NodeIdProvider {

  String getNodeId();

}
