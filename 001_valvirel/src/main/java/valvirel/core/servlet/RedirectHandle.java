/*
 * Connects RedirectBackend to the current servlet request and response. It reads the local
 * address, server name and local name of the current request from ServletServiceEvent, and asks
 * the backend whether the redirect URL is an attack. On an attack it sends a 403 error through the
 * response accessor and returns true.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;

class RedirectHandle {
    private static final int HTTP_ERROR_CODE = 403;
    private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

    private final RedirectBackend attachedBackend;
    private final ServletResponseAccessor servletResponseAccess;

    RedirectHandle(
        HttpRuleService httpRuleService,
        TaintingService taintingService,
        TaintDataOperations taintDataOps,
        ServletResponseAccessor servletResponseAccess) {
        // Builds its own backend; the second constructor accepts an existing one.
        this(new RedirectBackend(httpRuleService, taintingService, taintDataOps), servletResponseAccess);
    }

    RedirectHandle(RedirectBackend attachedBackend, ServletResponseAccessor servletResponseAccess) {
        this.attachedBackend = attachedBackend;
        this.servletResponseAccess = servletResponseAccess;
    }

    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    boolean isRedirectAttack(Object resp, String urlStr) {
        String localIp = getLocalIPAddressFromRequest();
        String serverName = getServerNameFromRequest();
        // With neither a local IP nor a server name, there is nothing to compare the target host
        // against, so the redirect is allowed.
        if (localIp == null && serverName == null) {
            return false;
        }
        String localName = getLocalName();
        boolean attack = attachedBackend.isRedirectAttack(urlStr, localIp, localName, serverName);
        if (attack) {
            try {
                // A failure to send the error is ignored, and true is still returned so the caller
                // can stop the redirect.
                servletResponseAccess.sendError(resp, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
            } catch (IOException ignored) {
            }
            return true;
        }
        return false;
    }

    String getServerNameFromRequest() {
        // Null when the current event has no request metadata.
        ServletRequestMetadataAttributes requestMetadataAttributes = ServletServiceEvent.getRequestMetadataAttributes(ServletServiceEvent.getCurrentEvent());
        return requestMetadataAttributes == null ? null : requestMetadataAttributes.serverName;
    }

    String getLocalIPAddressFromRequest() {
        return ServletServiceEvent.getCurrentRequestLocalAddress(ServletServiceEvent.getCurrentEvent());
    }

    private String getLocalName() {
        ServletRequestMetadataAttributes requestMetadataAttributes = ServletServiceEvent.getRequestMetadataAttributes(ServletServiceEvent.getCurrentEvent());
        return requestMetadataAttributes == null ? null : requestMetadataAttributes.localName;
    }
}
