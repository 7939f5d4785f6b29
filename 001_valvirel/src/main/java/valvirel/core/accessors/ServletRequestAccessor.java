/*
 * Wraps twenty-seven ServletRequest and HttpServletRequest operations as MegamorphicMethod handles
 * and exposes them through methods that take the request as a plain Object. Each handle is built
 * once in the constructor from a JVM-style descriptor rooted at the API version's namespace
 * prefix. Each public method delegates to one handle, passing the request plus any key or header
 * name. Some methods narrow the result with a cast, others with invokeString or invokeInt. Because
 * requests arrive untyped, isHttpServletRequest offers a check for the HTTP subtype.
 */
package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletRequestAccessor {

    /**
     * Most fields are raw MegamorphicMethod, so their results need a cast or a typed invoke
     * variant; the three Enumeration handles keep their type argument and return without a cast.
     * The fields are package-private final, readable by other classes in this package.
     */
    final MegamorphicMethod getRequestURI;
    final MegamorphicMethod getLocalAddr;
    final MegamorphicMethod getLocalPort;
    final MegamorphicMethod getLocalName;
    final MegamorphicMethod getServerName;
    final MegamorphicMethod getRemoteAddr;
    final MegamorphicMethod getRemoteUser;
    final MegamorphicMethod getCookies;
    final MegamorphicMethod getSession;
    final MegamorphicMethod getParameter;
    final MegamorphicMethod getParameterMap;
    final MegamorphicMethod getParameterValues;
    final MegamorphicMethod<Enumeration<String>> getParameterNames;
    final MegamorphicMethod getSessionCreate;
    final MegamorphicMethod getMethod;
    final MegamorphicMethod getHeader;
    final MegamorphicMethod<Enumeration<String>> getHeaders;
    final MegamorphicMethod<Enumeration<String>> getHeaderNames;
    final MegamorphicMethod getPathInfo;
    final MegamorphicMethod getPathTranslated;
    final MegamorphicMethod getQueryString;
    final MegamorphicMethod getRequestURL;
    final MegamorphicMethod getServletPath;
    final MegamorphicMethod getUserPrincipal;
    final MegamorphicMethod getContentType;
    final MegamorphicMethod getReader;
    final MegamorphicMethod getInputStream;

    /**
     * The type arguments written here are dropped on assignment to the raw fields, so for those
     * fields they only document the expected result.
     */
    ServletRequestAccessor(ServletApiVersion servletApiVersion) {
        String namespacePrefix = servletApiVersion.namespacePrefix;

        getRequestURI = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");
        getLocalAddr = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");
        getLocalPort = new MegamorphicMethod<Integer>(namespacePrefix
                + "/servlet/ServletRequest.getLocalPort()I");
        getLocalName = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getLocalName()Ljava/lang/String;");
        getServerName = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getServerName()Ljava/lang/String;");
        getRemoteAddr = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");
        getRemoteUser = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");
        // Array returns put [ before the element type, so getCookies yields an array of the
        // prefix's Cookie class, which the public method sees only as Object[].
        getCookies = new MegamorphicMethod<Object[]>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getCookies()[L" + namespacePrefix + "/servlet/http/Cookie;");
        getSession = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getSession()L" + namespacePrefix + "/servlet/http/HttpSession;");
        getParameter = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
        getParameterMap = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");
        getParameterValues = new MegamorphicMethod<Object[]>(namespacePrefix
                + "/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
        getParameterNames = new MegamorphicMethod<Enumeration<String>>(namespacePrefix
                + "/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
        // Shares its method name with the getSession handle; the Z parameter in this descriptor is
        // what selects the boolean overload.
        getSessionCreate = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getSession(Z)L" + namespacePrefix + "/servlet/http/HttpSession;");
        getMethod = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");
        getHeader = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");
        getHeaders = new MegamorphicMethod<>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
        getHeaderNames = new MegamorphicMethod<>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
        getPathInfo = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");
        getPathTranslated = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");
        getQueryString = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");
        // The descriptor's return type is StringBuffer, which is why the public getRequestURL
        // casts to StringBuffer.
        getRequestURL = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
        getServletPath = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");
        getUserPrincipal = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");
        getContentType = new MegamorphicMethod<String>(namespacePrefix
                + "/servlet/ServletRequest.getContentType()Ljava/lang/String;");
        getReader = new MegamorphicMethod<Object>(namespacePrefix
                + "/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;");
        // The input stream type is built from the same prefix, matching the class that
        // ServletInputStreamAccessor resolves its handles against.
        getInputStream = new MegamorphicMethod<Object>(namespacePrefix + "/servlet/ServletRequest.getInputStream()L"
                + namespacePrefix + "/servlet/ServletInputStream;");
    }

    public String getContentTypeOrNull(Object obj) {
        return getContentType.invokeString(obj);
    }

    public Object getUserPrincipalOrNull(Object obj) {
        return getUserPrincipal.invoke(obj);
    }

    /**
     * The check goes through getMethod's handle, whose descriptor names HttpServletRequest as
     * owner, rather than through any ServletRequest-owned handle.
     */
    public boolean isHttpServletRequest(Object obj) {
        return getMethod.isInstanceOf(obj);
    }

    public String getServletPath(Object obj) {
        return getServletPath.invokeString(obj);
    }

    /**
     * Casts the untyped result to StringBuffer, the descriptor's return type; any other object
     * would raise ClassCastException here.
     */
    public StringBuffer getRequestURL(Object obj) {
        return (StringBuffer) getRequestURL.invoke(obj);
    }

    public String getQueryStringOrNull(Object obj) {
        return getQueryString.invokeString(obj);
    }

    public String getPathTranslatedOrNull(Object obj) {
        return getPathTranslated.invokeString(obj);
    }

    public String getPathInfoOrNull(Object obj) {
        return getPathInfo.invokeString(obj);
    }

    /**
     * Returns the typed Enumeration straight from invoke, because the getHeaderNames field keeps
     * its type argument.
     */
    public Enumeration<String> getHeaderNamesOrNull(Object obj) {
        return getHeaderNames.invoke(obj);
    }

    public Enumeration<String> getHeadersOrNull(Object obj, String headerName) {
        return getHeaders.invoke(obj, headerName);
    }

    public String getHeader(Object obj, String headerName) {
        return getHeader.invokeString(obj, headerName);
    }

    public String getMethod(Object obj) {
        return getMethod.invokeString(obj);
    }

    public Enumeration<String> getParameterNames(Object obj) {
        return getParameterNames.invoke(obj);
    }

    /**
     * Casts the untyped result to String[], matching the [Ljava/lang/String; return in the
     * descriptor.
     */
    public String[] getParameterValues(Object obj, String key) {
        return (String[]) getParameterValues.invoke(obj, key);
    }

    /**
     * Left as Object although the descriptor returns java.util.Map, so callers cast to the map
     * type they need.
     */
    public Object getParameterMap(Object obj) {
        return getParameterMap.invoke(obj);
    }

    public String getParameterOrNull(Object obj, String key) {
        return getParameter.invokeString(obj, key);
    }

    public String getRequestURI(Object obj) {
        return getRequestURI.invokeString(obj);
    }

    public String getLocalAddr(Object obj) {
        return getLocalAddr.invokeString(obj);
    }

    /**
     * invokeInt is used because the descriptor returns a primitive int (I) rather than an object.
     */
    public int getLocalPort(Object obj) {
        return getLocalPort.invokeInt(obj);
    }

    public String getLocalName(Object obj) {
        return getLocalName.invokeString(obj);
    }

    public String getServerName(Object obj) {
        return getServerName.invokeString(obj);
    }

    public String getRemoteAddr(Object obj) {
        return getRemoteAddr.invokeString(obj);
    }

    public String getRemoteUserOrNull(Object obj) {
        return getRemoteUser.invokeString(obj);
    }

    /**
     * The cast to Object[] holds because Java arrays are covariant; the elements stay untyped
     * because the namespace prefix chooses the Cookie class.
     */
    public Object[] getCookies(Object obj) {
        return (Object[]) getCookies.invoke(obj);
    }

    public Object getSessionOrNull(Object obj) {
        return getSession.invoke(obj);
    }

    /**
     * Uses the boolean-overload handle and passes createIfNull as the Z argument; the one-argument
     * form uses the separate no-argument getSession handle.
     */
    public Object getSessionOrNull(Object obj, boolean createIfNull) {
        return getSessionCreate.invoke(obj, createIfNull);
    }

    /**
     * Returns the reader as Object even though the descriptor's type is BufferedReader.
     */
    public Object getReader(Object obj) {
        return getReader.invoke(obj);
    }

    public Object getInputStream(Object obj) {
        return getInputStream.invoke(obj);
    }
}
