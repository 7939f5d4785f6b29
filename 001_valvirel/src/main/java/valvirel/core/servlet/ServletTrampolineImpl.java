/*
 * Implements the ServletTrampoline hooks by forwarding each one to one of two collaborators.
 * Request-side hooks (filter, service, parameters, body readers, session, headers, path parts,
 * cookies) go to ServletRequestTraps. Response-side hooks (content length, headers, redirects,
 * writers, output streams, JSP writers, cookies) go to ServletResponseTraps. Requests, responses
 * and adapters arrive as Object and are passed on without inspection. The only added logic is
 * narrowing the long content length to int and casting the output stream result. The two traps are
 * fixed at construction and serve every call.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

public final class ServletTrampolineImpl
        extends ServletTrampoline
{
    /**
     * Receives every request-side hook: filter, service, parameter, body, session, header, path
     * and cookie calls.
     */
    private final ServletRequestTraps servletRequestTraps;
    /**
     * Receives every response-side hook, including the JSP writer calls getOut and popBody.
     */
    private final ServletResponseTraps servletResponseTraps;

    public ServletTrampolineImpl(final ServletRequestTraps servletRequestTraps,
                                 final ServletResponseTraps servletResponseTraps)
    {
        this.servletRequestTraps = servletRequestTraps;
        this.servletResponseTraps = servletResponseTraps;
    }

    @Override
    protected void doFilterImpl(final Object filterRunnable,
                                final Object request,
                                final Object response,
                                final Object filterChain) throws Exception, IOException
    {
        // The four container objects pass through untyped; exceptions thrown by the traps
        // propagate to the caller as declared.
        this.servletRequestTraps.doFilter(filterRunnable, request, response, filterChain);
    }

    /*
    * ServletRequestValvirelTrampoline
    * */
    @Override
    protected String getParameterImpl(final Object servletRequestFacadeAdapter, final String name)
    {
        // Parameter hooks return exactly what the traps return, so any change to the values is
        // made there, not here.
        return this.servletRequestTraps.getParameter(servletRequestFacadeAdapter, name);
    }

    @Override
    protected String[] getParameterValuesImpl(final Object servletRequestFacadeAdapter, final String name)
    {
        return this.servletRequestTraps.getParameterValues(servletRequestFacadeAdapter, name);
    }

    @Override
    protected Object getParameterMapImpl(final Object servletRequestFacadeAdapter)
    {
        // The map comes back as Object; its concrete type is decided by the traps.
        return this.servletRequestTraps.getParameterMap(servletRequestFacadeAdapter);
    }

    @Override
    protected Enumeration getParameterNamesImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getParameterNames(servletRequestFacadeAdapter);
    }

    @Override
    protected Object getReaderImpl(final Object servletRequestFacadeAdapter)
    {
        // Reader and input stream are returned as Object, so any wrapping of the request body is
        // up to the traps.
        return this.servletRequestTraps.getReader(servletRequestFacadeAdapter);
    }

    @Override
    protected Object getInputStreamImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getInputStream(servletRequestFacadeAdapter);
    }

    @Override
    protected Object getSessionImpl(final Object servletRequestFacadeAdapter,
                                    final boolean create)
    {
        // The two getSession overloads mirror the servlet getSession(boolean) and getSession()
        // forms and go to matching trap overloads.
        return this.servletRequestTraps.getSession(servletRequestFacadeAdapter, create);
    }

    @Override
    protected Object getSessionImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getSession(servletRequestFacadeAdapter);
    }

    @Override
    protected String getHeaderImpl(final Object servletRequestFacadeAdapter,
                                   final String name)
    {
        return this.servletRequestTraps.getHeader(servletRequestFacadeAdapter, name);
    }

    @Override
    protected String getMethodImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getMethod(servletRequestFacadeAdapter);
    }

    @Override
    protected String getPathInfoImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getPathInfo(servletRequestFacadeAdapter);
    }

    @Override
    protected String getPathTranslatedImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getPathTranslated(servletRequestFacadeAdapter);
    }

    @Override
    protected String getQueryStringImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getQueryString(servletRequestFacadeAdapter);
    }

    @Override
    protected String getRequestURIImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getRequestURI(servletRequestFacadeAdapter);
    }

    @Override
    protected StringBuffer getRequestURLImpl(final Object servletRequestFacadeAdapter)
    {
        // The StringBuffer from the traps is returned as is, so a caller appending to it changes
        // that same buffer.
        return this.servletRequestTraps.getRequestURL(servletRequestFacadeAdapter);
    }

    @Override
    protected String getServletPathImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getServletPath(servletRequestFacadeAdapter);
    }

    @Override
    protected Enumeration getHeadersImpl(final Object servletRequestFacadeAdapter,
                                         final String name)
    {
        return this.servletRequestTraps.getHeaders(servletRequestFacadeAdapter, name);
    }

    @Override
    protected Enumeration getHeaderNamesImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getHeaderNames(servletRequestFacadeAdapter);
    }

    @Override
    protected Object[] getCookiesImpl(final Object servletRequestFacadeAdapter)
    {
        return this.servletRequestTraps.getCookies(servletRequestFacadeAdapter);
    }

    @Override
    protected void serviceImpl(final Object servletContainerService,
                               final Object request,
                               final Object response) throws Exception, IOException
    {
        // Container service hook; the container object, request and response go to servletService
        // unchanged.
        this.servletRequestTraps.servletService(servletContainerService, request, response);
    }

    /*
    * ServletResponseValvirelTrampoline
    * */
    @Override
    protected void setContentLengthImpl(final Object servletResponseFacadeAdapter,
                                        final int size)
    {
        // int lengths pass straight through, negative values included.
        this.servletResponseTraps.setContentLength(servletResponseFacadeAdapter, size);
    }

    @Override
    protected void setContentLengthLongImpl(final Object servletResponseFacadeAdapter,
                                            final long longSize)
    {
        // The traps take only an int, so lengths above Integer.MAX_VALUE are clamped: 5000000000
        // becomes 2147483647, 1024 stays 1024, and negative values pass unchanged because Math.min
        // keeps them.
        this.servletResponseTraps.setContentLength(servletResponseFacadeAdapter, (int) Math.min(longSize, Integer.MAX_VALUE));
    }

    @Override
    protected void setHeaderImpl(final Object response,
                                 final String name,
                                 final String value)
    {
        // setHeader and addHeader stay separate trap calls, so the traps receive which of the two
        // operations was requested.
        this.servletResponseTraps.setHeader(response, name, value);
    }

    @Override
    protected void addHeaderImpl(final Object response,
                                 final String name,
                                 final String value)
    {
        this.servletResponseTraps.addHeader(response, name, value);
    }

    @Override
    protected void sendRedirectImpl(final Object response,
                                    final String location) throws IOException
    {
        // An IOException from the redirect propagates to the caller.
        this.servletResponseTraps.sendRedirect(response, location);
    }

    @Override
    protected Object getWriterImpl(final Object servletResponseFacadeAdapter) throws IOException
    {
        return this.servletResponseTraps.invokeGetWriter(servletResponseFacadeAdapter);
    }

    @Override
    protected OutputStream getOutputStreamImpl(final Object servletResponseFacadeAdapter) throws IOException
    {
        // The traps return Object, so anything other than an OutputStream would throw
        // ClassCastException at this cast.
        return (OutputStream) this.servletResponseTraps.invokeGetOutputStream(servletResponseFacadeAdapter);
    }

    @Override
    protected Object getOutImpl(final Object jspWriterFacadeAdapter)
    {
        // JSP writer hooks take the writer facade adapter rather than a response.
        return this.servletResponseTraps.invokeGetOut(jspWriterFacadeAdapter);
    }

    @Override
    protected Object popBodyImpl(final Object jspWriterFacadeAdapter)
    {
        return this.servletResponseTraps.invokePopBody(jspWriterFacadeAdapter);
    }

    @Override
    protected void addCookieImpl(final Object response,
                                 final Object cookie)
    {
        // The cookie is passed as Object; no type check happens here.
        this.servletResponseTraps.addCookie(response, cookie);
    }
}
