/*
 * Wraps eleven ServletResponse and HttpServletResponse operations as MegamorphicMethod handles and
 * exposes them through methods that take the response as a plain Object. The public constructor
 * builds every handle once from JVM-style descriptors rooted at the API version's namespace
 * prefix. Each public method then forwards its arguments to one handle.
 */
package valvirel.core.accessors;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccessInvokeStrategy;

public class ServletResponseAccessor {

    /**
     * Only getOutputStream and getContentType carry a type argument; the raw handles give untyped
     * results, though most wrap void methods whose result the public methods discard.
     */
    private final MegamorphicMethod<OutputStream> getOutputStream;
    private final MegamorphicMethod getWriter;
    private final MegamorphicMethod setContentLength;
    private final MegamorphicMethod setContentLengthLong;
    private final MegamorphicMethod addHeaderStringString;
    private final MegamorphicMethod<String> getContentType;
    private final MegamorphicMethod setHeaderString;
    private final MegamorphicMethod sendError;
    private final MegamorphicMethod sendErrorString;
    private final MegamorphicMethod sendRedirect;
    private final MegamorphicMethod addCookie;

    public ServletResponseAccessor(ServletApiVersion servletApiVersion) {
        String namespacePrefix = servletApiVersion.namespacePrefix;

        // Typed OutputStream, which ServletOutputStream extends, so the public getOutputStream
        // returns the result without a cast.
        this.getOutputStream = new MegamorphicMethod<OutputStream>(namespacePrefix
            + "/servlet/ServletResponse.getOutputStream()L" + namespacePrefix + "/servlet/ServletOutputStream;");
        this.getWriter = new MegamorphicMethod<Object>(namespacePrefix
            + "/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");
        this.setContentLength = new MegamorphicMethod<>(namespacePrefix
            + "/servlet/ServletResponse.setContentLength(I)V");
        this.setContentLengthLong = new MegamorphicMethod<>(namespacePrefix
            + "/servlet/ServletResponse.setContentLengthLong(J)V");
        this.addHeaderStringString = new MegamorphicMethod<Object>(namespacePrefix
            + "/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");
        // The only handle built with the RETURN_NULL_IF_METHOD_IS_NULL strategy; all the others
        // use the constructor that takes just the descriptor.
        this.getContentType = new MegamorphicMethod<String>(
            MethodAccessInvokeStrategy.RETURN_NULL_IF_METHOD_IS_NULL,
            namespacePrefix + "/servlet/ServletResponse.getContentType()Ljava/lang/String;");
        this.setHeaderString = new MegamorphicMethod<Object>(namespacePrefix
            + "/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
        // The two sendError handles differ only by the extra String in the descriptor: (I)V versus
        // (ILjava/lang/String;)V.
        this.sendError = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletResponse.sendError(I)V");
        this.sendErrorString = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");
        this.sendRedirect = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");
        this.addCookie = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletResponse.addCookie(L" + namespacePrefix + "/servlet/http/Cookie;)V");
    }

    public void sendRedirect(Object obj, String location) throws IOException {
        sendRedirect.invoke(obj, location);
    }

    public void addHeader(Object obj, String name, String value) {
        addHeaderStringString.invoke(obj, name, value);
    }

    public void addCookie(Object obj, Object cookie) {
        addCookie.invoke(obj, cookie);
    }

    public void sendError(Object obj, int sc) throws IOException {
        sendError.invoke(obj, sc);
    }

    public void sendError(Object obj, int sc, String msg) throws IOException {
        sendErrorString.invoke(obj, sc, msg);
    }

    public void setHeader(Object obj, String name, String value) {
        setHeaderString.invoke(obj, name, value);
    }

    /**
     * Tests through the addHeader handle, whose descriptor is owned by HttpServletResponse rather
     * than ServletResponse.
     */
    public boolean isHttpServletResponse(Object obj) {
        return addHeaderStringString.isInstanceOf(obj);
    }

    public String getContentType(Object obj) {
        return getContentType.invokeString(obj);
    }

    /**
     * setContentLength takes an int, while setContentLengthLong takes a long (J), so a length
     * above Integer.MAX_VALUE needs the long form.
     */
    public void setContentLength(Object obj, int len) {
        setContentLength.invoke(obj, len);
    }

    public void setContentLengthLong(Object obj, long len) {
        setContentLengthLong.invoke(obj, len);
    }

    public OutputStream getOutputStream(Object obj) throws IOException {
        return getOutputStream.invoke(obj);
    }

    /**
     * Returns the writer as Object though the descriptor names PrintWriter.
     */
    public Object getWriter(Object obj) throws IOException {
        return getWriter.invoke(obj);
    }
}
