package valvirel.core.servlet;

import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * Looks up the existing session of a request without creating one; failures yield null.
 */
class SessionAccessUtils
{
    static Object getSession(ServletRequestAccessor servletRequestAccess, Object request)
    {
        try
        {
            // Passing false means a session is looked up, never created.
            return servletRequestAccess.getSessionOrNull(request, false);
        }
        catch (Throwable t)
        {
            // The failure is reported only when the servlet self-test is on, and the caller gets
            // null.
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
        }
        return null;
    }
}
