/*
 * Groups one accessor for each servlet and JSP type, all built from the same ServletApiVersion, so
 * every descriptor they build shares one namespace prefix. The constructor creates each accessor
 * once and passes it only the version, so creation order carries no dependency. Some accessors are
 * public fields, and every one is reachable through a getter that returns the same instance on
 * each call.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;

public class ServletAccessors {
    /**
     * Kept so callers can see which namespace these accessors were built for.
     */
    public final ServletApiVersion servletApiVersion;
    public final BodyContentAccessor bodyContentAccess;
    public final CookieAccessor cookieAccess;
    /**
     * Private fields like this one are reachable only through their getter. FilterAccessor,
     * HttpSessionAccessor, JspContextAccessor and JspWriterAccessor have package-private
     * constructors, so this class is a way to obtain them from outside the package.
     */
    private final FilterAccessor filterAccess;
    public final HttpSessionAccessor httpSessionAccess;
    private final JspContextAccessor jspContextAccess;
    public final JspWriterAccessor jspWriterAccess;
    private final ServletAccessor servletAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final ServletResponseAccessor servletResponseAccess;
    public final ServletInputStreamAccessor servletInputStreamAccessor;
    public final ServletOutputStreamAccessor servletOutputStreamAccessor;

    public ServletAccessors(ServletApiVersion servletApiVersion) {
        this.servletApiVersion = servletApiVersion;
        bodyContentAccess = new BodyContentAccessor(servletApiVersion);
        cookieAccess = new CookieAccessor(servletApiVersion);
        filterAccess = new FilterAccessor(servletApiVersion);
        httpSessionAccess = new HttpSessionAccessor(servletApiVersion);
        jspContextAccess = new JspContextAccessor(servletApiVersion);
        jspWriterAccess = new JspWriterAccessor(servletApiVersion);
        servletAccess = new ServletAccessor(servletApiVersion);
        servletRequestAccess = new ServletRequestAccessor(servletApiVersion);
        servletResponseAccess = new ServletResponseAccessor(servletApiVersion);
        servletInputStreamAccessor = new ServletInputStreamAccessor(servletApiVersion);
        servletOutputStreamAccessor = new ServletOutputStreamAccessor(servletApiVersion);
    }

    public FilterAccessor getFilterAccessor() {
        return filterAccess;
    }

    public JspContextAccessor getJspContextAccessor() {
        return jspContextAccess;
    }

    public ServletRequestAccessor getServletRequestAccessor() {
        return servletRequestAccess;
    }

    public ServletAccessor getServletAccessor() {
        return servletAccess;
    }

    public ServletResponseAccessor getServletResponseAccessor() {
        return servletResponseAccess;
    }

    public ServletOutputStreamAccessor getServletOutputStreamAccessor() {
        return servletOutputStreamAccessor;
    }

    public ServletInputStreamAccessor getServletInputStreamAccessor() {
        return servletInputStreamAccessor;
    }

    public BodyContentAccessor getBodyContentAccessor() {
        return bodyContentAccess;
    }

    public JspWriterAccessor getJspWriterAccessor() {
        return jspWriterAccess;
    }

    public CookieAccessor getCookieAccessor() {
        return cookieAccess;
    }

    public HttpSessionAccessor getHttpSessionAccessor() {
        return httpSessionAccess;
    }

}
