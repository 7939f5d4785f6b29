package valvirel.core.trampolines;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.hook.InvokeHookFor;

/**
 * Calls of the servlet API (javax and jakarta): the dispatch of requests to filters and servlets, the request's
 * parameters, headers and body, and the response's headers and output; each handed to the core's request and
 * response traps.
 */
public abstract class ServletTrampoline extends BootstrapTrampoline {
    private static ServletTrampoline impl;

    protected ServletTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void doFilterImpl(Object filterRunnable, Object request, Object response, Object filterChain) throws Exception;

    protected abstract String getParameterImpl(Object servletRequestFacadeAdapter, String name);

    protected abstract String[] getParameterValuesImpl(Object servletRequestFacadeAdapter, String name);

    protected abstract Object getParameterMapImpl(Object servletRequestFacadeAdapter);

    protected abstract Enumeration getParameterNamesImpl(Object servletRequestFacadeAdapter);

    protected abstract Object getReaderImpl(Object servletRequestFacadeAdapter);

    protected abstract Object getInputStreamImpl(Object servletRequestFacadeAdapter);

    protected abstract Object getSessionImpl(Object servletRequestFacadeAdapter, boolean create);

    protected abstract Object getSessionImpl(Object servletRequestFacadeAdapter);

    protected abstract String getHeaderImpl(Object servletRequestFacadeAdapter, String name);

    protected abstract String getMethodImpl(Object servletRequestFacadeAdapter);

    protected abstract String getPathInfoImpl(Object servletRequestFacadeAdapter);

    protected abstract String getPathTranslatedImpl(Object servletRequestFacadeAdapter);

    protected abstract String getQueryStringImpl(Object servletRequestFacadeAdapter);

    protected abstract String getRequestURIImpl(Object servletRequestFacadeAdapter);

    protected abstract StringBuffer getRequestURLImpl(Object servletRequestFacadeAdapter);

    protected abstract String getServletPathImpl(Object servletRequestFacadeAdapter);

    protected abstract Enumeration getHeadersImpl(Object servletRequestFacadeAdapter, String name);

    protected abstract Enumeration getHeaderNamesImpl(Object servletRequestFacadeAdapter);

    protected abstract Object[] getCookiesImpl(Object servletRequestFacadeAdapter);

    protected abstract void serviceImpl(Object servletContainerService, Object request, Object response) throws Exception;

    protected abstract void setContentLengthImpl(Object servletResponseFacadeAdapter, int size);

    protected abstract void setContentLengthLongImpl(Object servletResponseFacadeAdapter, long longSize);

    protected abstract void setHeaderImpl(Object response, String name, String value);

    protected abstract void addHeaderImpl(Object response, String name, String value);

    protected abstract void sendRedirectImpl(Object response, String location) throws IOException;

    protected abstract Object getWriterImpl(Object servletResponseFacadeAdapter) throws IOException;

    protected abstract OutputStream getOutputStreamImpl(Object servletResponseFacadeAdapter) throws IOException;

    protected abstract Object getOutImpl(Object jspWriterFacadeAdapter);

    protected abstract Object popBodyImpl(Object jspWriterFacadeAdapter);

    protected abstract void addCookieImpl(Object response, Object cookie);

    @InvokeHookFor(method = "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V",
            methods = {"jakarta/servlet/Filter.doFilter(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V"})
    public static void doFilter(Object filter, Object request, Object response, Object filterChain) throws Exception {
        impl.doFilterImpl(filter, request, response, filterChain);
    }

    @InvokeHookFor(method = "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
            methods = {"jakarta/servlet/Servlet.service(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V"})
    public static void service(Object servlet, Object request, Object response) throws Exception {
        impl.serviceImpl(servlet, request, response);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;",
            methods = {"javax/servlet/http/HttpServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;",
                    "jakarta/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;",
                    "jakarta/servlet/http/HttpServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;"})
    public static String getParameter(Object servletRequest, String name) {
        return impl.getParameterImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;",
            methods = {"javax/servlet/http/HttpServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;",
                    "jakarta/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;",
                    "jakarta/servlet/http/HttpServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;"})
    public static String[] getParameterValues(Object servletRequest, String name) {
        return impl.getParameterValuesImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;",
            methods = {"javax/servlet/http/HttpServletRequest.getParameterMap()Ljava/util/Map;",
                    "jakarta/servlet/ServletRequest.getParameterMap()Ljava/util/Map;",
                    "jakarta/servlet/http/HttpServletRequest.getParameterMap()Ljava/util/Map;"})
    public static Object getParameterMap(Object servletRequest) {
        return impl.getParameterMapImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;",
            methods = {"javax/servlet/http/HttpServletRequest.getParameterNames()Ljava/util/Enumeration;",
                    "jakarta/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;",
                    "jakarta/servlet/http/HttpServletRequest.getParameterNames()Ljava/util/Enumeration;"})
    public static Enumeration getParameterNames(Object servletRequest) {
        return impl.getParameterNamesImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;",
            methods = {"javax/servlet/http/HttpServletRequest.getReader()Ljava/io/BufferedReader;",
                    "jakarta/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;",
                    "jakarta/servlet/http/HttpServletRequest.getReader()Ljava/io/BufferedReader;"})
    public static Object getReader(Object servletRequest) {
        return impl.getReaderImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;",
            methods = {"javax/servlet/http/HttpServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;",
                    "jakarta/servlet/ServletRequest.getInputStream()Ljakarta/servlet/ServletInputStream;",
                    "jakarta/servlet/http/HttpServletRequest.getInputStream()Ljakarta/servlet/ServletInputStream;"})
    public static Object getInputStream(Object servletRequest) {
        return impl.getInputStreamImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getSession(Z)Ljakarta/servlet/http/HttpSession;"})
    public static Object getSession(Object servletRequest, boolean create) {
        return impl.getSessionImpl(servletRequest, create);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getSession()Ljakarta/servlet/http/HttpSession;"})
    public static Object getSession(Object servletRequest) {
        return impl.getSessionImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;"})
    public static String getHeader(Object servletRequest, String name) {
        return impl.getHeaderImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;"})
    public static String getMethod(Object servletRequest) {
        return impl.getMethodImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;"})
    public static String getPathInfo(Object servletRequest) {
        return impl.getPathInfoImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;"})
    public static String getPathTranslated(Object servletRequest) {
        return impl.getPathTranslatedImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;"})
    public static String getQueryString(Object servletRequest) {
        return impl.getQueryStringImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;"})
    public static String getRequestURI(Object servletRequest) {
        return impl.getRequestURIImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;"})
    public static StringBuffer getRequestURL(Object servletRequest) {
        return impl.getRequestURLImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;"})
    public static String getServletPath(Object servletRequest) {
        return impl.getServletPathImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;"})
    public static Enumeration getHeaders(Object servletRequest, String name) {
        return impl.getHeadersImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;"})
    public static Enumeration getHeaderNames(Object servletRequest) {
        return impl.getHeaderNamesImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;",
            methods = {"jakarta/servlet/http/HttpServletRequest.getCookies()[Ljakarta/servlet/http/Cookie;"})
    public static Object[] getCookies(Object servletRequest) {
        return impl.getCookiesImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLength(I)V",
            methods = {"javax/servlet/http/HttpServletResponse.setContentLength(I)V",
                    "jakarta/servlet/ServletResponse.setContentLength(I)V",
                    "jakarta/servlet/http/HttpServletResponse.setContentLength(I)V"})
    public static void setContentLength(Object response, int size) {
        impl.setContentLengthImpl(response, size);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLengthLong(J)V",
            methods = {"javax/servlet/http/HttpServletResponse.setContentLengthLong(J)V",
                    "jakarta/servlet/ServletResponse.setContentLengthLong(J)V",
                    "jakarta/servlet/http/HttpServletResponse.setContentLengthLong(J)V"})
    public static void setContentLengthLong(Object response, long size) {
        impl.setContentLengthLongImpl(response, size);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V",
            methods = {"jakarta/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V"})
    public static void setHeader(Object response, String name, String value) {
        impl.setHeaderImpl(response, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V",
            methods = {"jakarta/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V"})
    public static void addHeader(Object response, String name, String value) {
        impl.addHeaderImpl(response, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V",
            methods = {"jakarta/servlet/http/HttpServletResponse.addCookie(Ljakarta/servlet/http/Cookie;)V"})
    public static void addCookie(Object response, Object cookie) {
        impl.addCookieImpl(response, cookie);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V",
            methods = {"jakarta/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V"})
    public static void sendRedirect(Object response, String location) throws IOException {
        impl.sendRedirectImpl(response, location);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;",
            methods = {"javax/servlet/http/HttpServletResponse.getWriter()Ljava/io/PrintWriter;",
                    "jakarta/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;",
                    "jakarta/servlet/http/HttpServletResponse.getWriter()Ljava/io/PrintWriter;"})
    public static Object getWriter(Object response) throws IOException {
        return impl.getWriterImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;",
            methods = {"javax/servlet/http/HttpServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;",
                    "jakarta/servlet/ServletResponse.getOutputStream()Ljakarta/servlet/ServletOutputStream;",
                    "jakarta/servlet/http/HttpServletResponse.getOutputStream()Ljakarta/servlet/ServletOutputStream;"})
    public static OutputStream getOutputStream(Object response) throws IOException {
        return impl.getOutputStreamImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;",
            methods = {"jakarta/servlet/jsp/PageContext.getOut()Ljakarta/servlet/jsp/JspWriter;"})
    public static Object getOut(Object pageContext) {
        return impl.getOutImpl(pageContext);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;",
            methods = {"jakarta/servlet/jsp/PageContext.popBody()Ljakarta/servlet/jsp/JspWriter;"})
    public static Object popBody(Object pageContext) {
        return impl.popBodyImpl(pageContext);
    }
}
