/*
 * Builds a taint description from the servlet state stored on a ThreadEvent, copying each non-null
 * value into a string map under fixed keys such as httpRequestUri, httpSessionId and
 * remoteIpAddress. ServletServiceEvent.extractTaintData creates it only for events flagged as HTTP
 * requests. The map is filled once in the constructor and read through getExtensions.
 */
package valvirel.core.servlet;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.tainting.TaintDescription;

final class ServletTaintDescription
        extends TaintDescription
{
    /**
     * A null event yields the shared UNAVAILABLE_REQUEST_DESCRIPTION instead of an empty
     * description.
     */
    static TaintDescription fromServletThreadEvent(final ThreadEvent te)
    {
        if (te != null)
        {
            return new ServletTaintDescription(te);
        }
        else
        {
            return UNAVAILABLE_REQUEST_DESCRIPTION;
        }
    }

    /**
     * Holds up to six entries, one per key set in the constructor; an absent value leaves its key
     * out rather than mapping it to null.
     */
    private final HashMap<String, String> extensions = new HashMap<String, String>(6);

    private ServletTaintDescription(final ThreadEvent te)
    {
        final ServletRequestInitialAttributes servletRequestInitialAttributes = ServletServiceEvent.getRequestInitialAttributes(te);
        if ((servletRequestInitialAttributes != null) && servletRequestInitialAttributes.requestUri != null)
        {
            this.extensions.
                    put("httpRequestUri", servletRequestInitialAttributes.requestUri);
        }

        // httpRequestUri comes from the initial attributes and internalHttpRequestUri from the
        // current URI entry, so both are kept even when they hold the same value.
        final String currentRequestUri = ServletServiceEvent.getCurrentHttpRequestURI(te);
        if (currentRequestUri != null)
        {
            this.extensions.put("internalHttpRequestUri", currentRequestUri);
        }

        final String httpSessionId = ServletServiceEvent.getCurrentHttpSessionID(te);
        if (httpSessionId != null)
        {
            this.extensions.put("httpSessionId", httpSessionId);
        }

        final ServletRequestMetadataAttributes servletRequestMetadataAttributes = ServletServiceEvent.getRequestMetadataAttributes(te);
        if (servletRequestMetadataAttributes != null)
        {
            if (servletRequestMetadataAttributes.remoteUser != null)
            {
                this.extensions.put("httpRemoteUser", servletRequestMetadataAttributes.remoteUser);
            }

            if (servletRequestMetadataAttributes.requestCookiesCsv != null)
            {
                this.extensions.put("httpCookies", servletRequestMetadataAttributes.requestCookiesCsv);
            }
        }

        final String remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress(te);
        if (remoteIpAddress != null)
        {
            this.extensions.put("remoteIpAddress", remoteIpAddress);
        }
    }

    @Override
    public Map<String, String> getExtensions()
    {
        // Returns the field itself, not a copy, so changes made by a caller show up in this
        // description.
        return this.extensions;
    }
}
