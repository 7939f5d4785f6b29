/*
 * Keeps per-request servlet data on a ThreadEvent taken from one static ThreadEventCache. Each
 * value sits under its own ServletServiceEventKeys entry: request URI, session ID, local and
 * remote addresses, local port, the response object, request attribute snapshots, an HTTP-request
 * flag, a CSRF flag and a cached taint description. Every accessor either takes the event
 * explicitly or, in one overload of setCurrentState, fetches the current one, and does nothing or
 * returns null/false when the event is null. extractTaintData reads these entries to build
 * TaintData, so the setters must run on the event before extraction for their values to appear in
 * the description.
 */
package valvirel.core.servlet;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Static storage linked to the ThreadLocal thread event
 */
public final class ServletServiceEvent
{
    /**
     * Shared by startEvent and getCurrentEvent; every accessor below works on events taken from it
     * or passed in by callers.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    public static ThreadEvent startEvent()
    {
        return EVENTS.startEvent();
    }

    public static ThreadEvent getCurrentEvent()
    {
        return EVENTS.getCurrentEvent();
    }

    /**
     * Generic read of any key; a null event yields null.
     */
    static Object getCurrentStateValue(final ThreadEvent te,
                                       final Object name)
    {
        if (te != null)
        {
            return te.getState(name);
        }
        else
        {
            return null;
        }
    }

    /**
     * Looks up the current event itself, so it does nothing when getCurrentEvent returns null, for
     * example before any event was started.
     */
    static void setCurrentState(final Object key,
                                final Object value)
    {
        final ThreadEvent te = getCurrentEvent();
        if (te != null)
        {
            te.setState(key, value);
        }
    }

    /**
     * Same as the overload above, for a caller that already holds the event, which saves the
     * lookup; a null event is ignored.
     */
    static void setCurrentState(final ThreadEvent te,
                                final Object key,
                                final Object value)
    {
        if (te != null)
        {
            te.setState(key, value);
        }
    }

    /*
    * TAINTING TAINTING TAINTING TAINTING TAINTING
    * */
    static TaintData extractTaintData(final TaintSource taintSource)
    {
        // Without an event there is nothing to describe, so the shared unavailable description is
        // returned and nothing is cached.
        final ThreadEvent te = getCurrentEvent();
        if (te == null)
        {
            // cannot fail here!
            final TaintDescription td = TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION;
            return new TaintData(taintSource, td);
        }

        // reuse the cached description while the session is still unknown
        final TaintDescription oldTaintDescription = getTaintDescription(te);
        // The cached description is reused only while the session ID is the literal "Unknown".
        // Example: first call with "Unknown" finds no cache, so a description is built and stored;
        // a second call reuses it; once the session ID becomes "A1", every call rebuilds and
        // overwrites the cache. A null session ID also forces a rebuild.
        if (oldTaintDescription != null)
        {
            if ("Unknown".equals(ServletServiceEvent.getCurrentHttpSessionID(te)))
            {
                return new TaintData(taintSource, oldTaintDescription);
            }
        }

        // cannot fail here!
        TaintDescription td;
        try
        {
            // HTTP requests get the full servlet description; any other request is described by
            // its remote IP alone, which is null if it was never recorded.
            if (isHttpServletRequest(te))
            {
                td = ServletTaintDescription.fromServletThreadEvent(te);
            }
            else
            {
                final String remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress(te);
                td = TaintDescription.fromKeyValuePair("remoteIpAddress", remoteIpAddress);
            }
        }
        catch (final Throwable e)
        {
            // Any Throwable, Errors included, is caught so extraction itself does not throw. The
            // failure is reported only when the servlet self test is enabled, and the unavailable
            // description is used instead.
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(e);
            }
            td = TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION;
        }
        // The result, including the unavailable fallback, is cached on the event and becomes the
        // description later calls may reuse while the session is "Unknown".
        setTaintDescription(te, td);
        return new TaintData(taintSource, td);
    }

    /*
    * ATTRIBUTES ATTRIBUTES ATTRIBUTES ATTRIBUTES ATTRIBUTES
    * */

    public static void setCurrentHttpRequestURI(final ThreadEvent te,
                                                final String requestURI)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, requestURI);
        }
    }

    public static String getCurrentHttpRequestURI(final ThreadEvent te)
    {
        if (te != null)
        {
            // The cast throws ClassCastException if a non-String was stored under this key; within
            // this class only setCurrentHttpRequestURI writes it, with a String.
            return (String) te.getState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
        }
        else
        {
            return null;
        }
    }

    static void setHttpSessionID(final ThreadEvent te,
                                 final String sessionID)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, sessionID);
        }
    }

    public static String getCurrentHttpSessionID(final ThreadEvent te)
    {
        if (te != null)
        {
            // extractTaintData reads this value, and the literal "Unknown" there decides whether
            // the cached taint description is reused.
            return (String) te.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
        }
        else
        {
            return null;
        }
    }

    static void setRequestRemoteIpAddress(final ThreadEvent te,
                                          final String ip)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, ip);
        }
    }

    public static String getCurrentRequestRemoteIpAddress(final ThreadEvent te)
    {
        if (te != null)
        {
            return (String) te.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
        }
        else
        {
            return null;
        }
    }

    /*
    * SERVLET RESPONSE SERVLET RESPONSE SERVLET RESPONSE
    * */
    static void setServletResponse(final ThreadEvent te,
                                   final Object response)
    {
        if (te != null)
        {
            // Stored as a plain Object; this class never casts the response, so its type is up to
            // the callers.
            te.setState(ServletServiceEventKeys.SERVLET_RESPONSE, response);
        }
    }

    static Object getCurrentServletResponse(final ThreadEvent te)
    {
        if (te != null)
        {
            return te.getState(ServletServiceEventKeys.SERVLET_RESPONSE);
        }
        return null;
    }

    static void setRequestLocalAddress(final ThreadEvent te,
                                       final String addr)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, addr);
        }
    }

    public static String getCurrentRequestLocalAddress(final ThreadEvent te)
    {
        if (te != null)
        {
            return (String) te.getState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
        }
        else
        {
            return null;
        }
    }

    static void setRequestLocalPort(final ThreadEvent te,
                                    final String port)
    {
        if (te != null)
        {
            // The port is kept as a String, not a number, and getCurrentRequestLocalPort reads it
            // back with a String cast.
            te.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, port);
        }
    }

    public static String getCurrentRequestLocalPort(final ThreadEvent te)
    {
        if (te != null)
        {
            return (String) te.getState(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
        }
        else
        {
            return null;
        }
    }

    static void seenHttpServletRequest(final ThreadEvent te,
                                       final boolean isHttp)
    {
        if (te != null)
        {
            // Autoboxing stores the canonical Boolean.TRUE or Boolean.FALSE instance, which
            // isHttpServletRequest compares by identity.
            te.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttp);
        }
    }

    static boolean isHttpServletRequest(final ThreadEvent te)
    {
        // False when there is no event, the flag was never set, or it was set to false.
        boolean isHttp = false;
        if (te != null)
        {
            isHttp = te.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
        }
        return isHttp;
    }

    static void setRequestInitialAttributes(final ThreadEvent te,
                                            final ServletRequestInitialAttributes requestInitialAttributes)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_INITIAL_ATTRIBUTES, requestInitialAttributes);
        }
    }

    public static ServletRequestInitialAttributes getRequestInitialAttributes(final ThreadEvent te)
    {
        if (te != null)
        {
            return (ServletRequestInitialAttributes) te.getState(ServletServiceEventKeys.REQUEST_INITIAL_ATTRIBUTES);
        }
        else
        {
            return null;
        }
    }

    static void setRequestHeaderAttributes(final ThreadEvent te,
                                           final ServletRequestHeaders requestHeaders)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_HEADER_ATTRIBUTES, requestHeaders);
        }
    }

    public static ServletRequestHeaders getRequestHeaderAttributes(final ThreadEvent te)
    {
        if (te != null)
        {
            return (ServletRequestHeaders) te.getState(ServletServiceEventKeys.REQUEST_HEADER_ATTRIBUTES);
        }
        else
        {
            return null;
        }
    }

    static void setRequestMetadataAttributes(final ThreadEvent te,
                                             final ServletRequestMetadataAttributes requestMetadataAttributes)
    {
        if (te != null)
        {
            te.setState(ServletServiceEventKeys.REQUEST_METADATA_ATTRIBUTES, requestMetadataAttributes);
        }
    }

    public static ServletRequestMetadataAttributes getRequestMetadataAttributes(final ThreadEvent te)
    {
        if (te != null)
        {
            return (ServletRequestMetadataAttributes) te.getState(ServletServiceEventKeys.REQUEST_METADATA_ATTRIBUTES);
        }
        else
        {
            return null;
        }
    }

    /*
    * TAINTING TAINTING TAINTING TAINTING TAINTING
    * */
    private static void setTaintDescription(final ThreadEvent te,
                                            final TaintDescription tf)
    {
        if (te != null)
        {
            // Private, so within this class only extractTaintData writes this key.
            te.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, tf);
        }
    }

    private static TaintDescription getTaintDescription(final ThreadEvent te)
    {
        if (te != null)
        {
            return (TaintDescription) te.getState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
        }
        else
        {
            return null;
        }
    }

    /*
    * CSRF CSRF CSRF CSRF CSRF CSRF CSRF CSRF CSRF CSRF
    * */
    static void csrfOriginValidationFailed(final ThreadEvent te)
    {
        if (te != null)
        {
            // Nothing in this class clears the flag once it is set for the event.
            te.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
        }
    }

    static boolean hasCSRFOriginValidationFailed(final ThreadEvent te)
    {
        if (te != null)
        {
            // Tests for presence, not for TRUE, so any value stored under the key counts as a
            // failed validation.
            return te.getState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
        }
        else
        {
            return false;
        }
    }
}
