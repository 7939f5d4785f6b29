/*
 * Request/response operations against a Portal API: node status, node registration, rules download
 * to a file and node config retrieval. Each takes the basic authentication and the PortalApi
 * target to use, and failures surface as IOException.
 */
package oceanic.connectivity;

import java.io.File;
import java.io.IOException;

import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeConfigResponseMessage;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;

public interface MessageTransporter {

    NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuth, PortalApi api, String nodeId, NodeStatusRequestMessage requestNodeStatus)
            throws IOException;
    
    RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuth, PortalApi api, RequestMessage request) throws IOException;

    /**
     * Writes the fetched rules to outputFile and returns nothing.
     */
    void fetchRulesToFile(BasicAuthentication basicAuth, PortalApi api, String path, File outputFile) throws IOException;

    NodeConfigResponseMessage requestNodeConfig(BasicAuthentication basicAuth, PortalApi api, String nodeId) throws IOException;

}
