/*
 * Regenerates the session ID of an authenticated request when the HTTP rule storage has an
 * authenticate-session rule. The old session's attributes are copied, the session is invalidated,
 * a new one is created through the request, the attributes are copied back and a marker attribute
 * is set. Once the marker reads "TRUE", isSessionIDRegenerationAllowed returns false, which keeps
 * regenerateSessionID from running again for that session. Sessions and requests are reached only
 * through the two accessors, and SessionAccessUtils looks up the existing session without creating
 * one.
 */
package valvirel.core.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.logging.BuiltInSelfTest;

public class SessionHandle
{
    /**
     * A attribute stored in HttpSession to tell us if a SessionID has been regenerated
     */
    static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME = "_OCEANIC_SESSION_ID_REGENERATED";

    /**
     * Only an exact, case-sensitive match with this value counts as already regenerated.
     */
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = "TRUE";

    public static final String UNKNOWN_SESSION_ID = "Unknown";

    /**
     * The rule storage is fetched from this service on each isRuleEnabled call rather than cached.
     */
    private final HttpRuleService httpRuleService;
    private final HttpSessionAccessor httpSessionAccess;
    private final ServletRequestAccessor servletRequestAccess;

    public SessionHandle(final HttpRuleService httpRuleService,
                         final HttpSessionAccessor httpSessionAccess,
                         final ServletRequestAccessor servletRequestAccess)
    {
        this.httpRuleService = httpRuleService;
        this.httpSessionAccess = httpSessionAccess;
        this.servletRequestAccess = servletRequestAccess;
    }

    public boolean isRuleEnabled()
    {
        final HttpRuleStorage httpRuleStorage = this.httpRuleService.getHttpRuleStorage();
        // A null rule storage counts as disabled.
        return (httpRuleStorage != null) && httpRuleStorage.hasAuthenticateSessionRule();
    }

    synchronized void regenerateSessionID(final Object servletRequest)
    {
        // Both methods synchronize on this handle, so regenerations through one handle never
        // overlap; the nested call re-enters the lock the thread already holds.
        if (isRuleEnabled() && isSessionIDRegenerationAllowed(servletRequest))
        {
            regenerateSessionId(servletRequest);
        }
    }

    /**
     * Checks whether the session of an authenticated request still needs a new sessionID.
     *
     * @return whether a new sessionID should be regenerated
     */
    boolean isSessionIDRegenerationAllowed(final Object servletRequest)
    {
        // get initial/old sessionID
        final Object sess = SessionAccessUtils.getSession(this.servletRequestAccess, servletRequest);
        // Only an existing session is looked up, so a request without one, or whose lookup failed,
        // is never regenerated here.
        if (sess == null)
        {
            return false;
        }

        // User login info
        final Object userPrincipal = this.servletRequestAccess.getUserPrincipalOrNull(servletRequest);
        // Requests with no user principal keep their session ID.
        if (userPrincipal == null)
        {
            return false;
        }
        // the flag to indicate whether the sessionID is regenerated
        final String hasRegeneratedSessionId;
        try
        {
            hasRegeneratedSessionId = (String) this.httpSessionAccess.getAttribute(sess, SESSION_ID_REGENERATED_ATTRIBUTE_NAME);
        }
        catch (final IllegalStateException e)
        {
            // The session has already been invalidated
            return false;
        }

        // Example: marker null or "true" in lowercase gives true; "TRUE" gives false.
        if ((hasRegeneratedSessionId == null) || (hasRegeneratedSessionId.equals(SESSION_ID_REGENERATED_ATTRIBUTE_VALUE) == false))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Force regeneration of sessionID
     *
     * @param servletRequest ServletRequest
     */
    synchronized void regenerateSessionId(final Object servletRequest)
    {
        // Unlike regenerateSessionID, this regenerates whenever a session exists, without checking
        // the rule or the marker.
        final Object sess = SessionAccessUtils.getSession(this.servletRequestAccess, servletRequest);

        if (sess == null)
        {
            return;
        }

        // save old attribs
        final HashMap<String, Object> attrs = copySessionAttributes(sess);

        // kill old session and generate a new sessionID
        this.httpSessionAccess.invalidate(sess);
        // Attributes were copied before invalidation because an invalidated session no longer
        // allows reading them. If creating the new session throws, the method returns with the old
        // session already invalidated and the copied attributes unused.
        final Object newSess;
        try
        {
            newSess = this.servletRequestAccess.getSessionOrNull(servletRequest, true);
        }
        catch (final Throwable t)
        {
            if (BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return;
        }

        // restore old Attribs
        addAttributesToSession(attrs, newSess);

        // set the flag to indicate the new sessionID is created
        setSessionFixationAttributeFlag(newSess);
    }

    /**
     * Marks the new session so isSessionIDRegenerationAllowed returns false for it afterwards.
     */
    void setSessionFixationAttributeFlag(final Object newSess)
    {
        // set the flag to indicate the new sessionID is created
        this.httpSessionAccess.setAttribute(newSess, SESSION_ID_REGENERATED_ATTRIBUTE_NAME, SESSION_ID_REGENERATED_ATTRIBUTE_VALUE);
    }

    HashMap<String, Object> copySessionAttributes(final Object sess)
    {
        final HashMap<String, Object> attrs = new HashMap<String, Object>();
        // A null session yields an empty, mutable map rather than null.
        if (sess == null)
        {
            return attrs;
        }
        // Attribute names are cast to String; values are stored by reference, not copied.
        final Enumeration attributeNames = this.httpSessionAccess.getAttributeNames(sess);
        for (; attributeNames.hasMoreElements(); )
        {
            final String key = (String) attributeNames.nextElement();
            attrs.put(key, this.httpSessionAccess.getAttribute(sess, key));
        }
        return attrs;
    }

    void addAttributesToSession(final Map<String, Object> attribs,
                                final Object sess)
    {
        // Nothing is written when there are no attributes or no session, so a null new session
        // from the request is tolerated here.
        if ((attribs == null) || (attribs.isEmpty() == true) || (sess == null))
        {
            return;
        }

        final Set<Entry<String, Object>> entries = attribs.entrySet();
        final Iterator<Entry<String, Object>> it = entries.iterator();
        for (; it.hasNext(); )
        {
            final Entry<String, Object> attrib = it.next();
            this.httpSessionAccess.setAttribute(sess, attrib.getKey(), attrib.getValue());
        }
    }
}
