/*
 * Wraps the servlet Cookie class of the configured namespace. Getters and setters forward to
 * MegamorphicMethod handles built from JVM descriptors. newCookie instead creates instances
 * through a (String, String) constructor found by reflection and cached in a field. getCookieValue
 * builds on getName and getValue to search a cookie array by name.
 */
package valvirel.core.accessors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.UnsafeUtils;

public class CookieAccessor {
    private final MegamorphicMethod<String> getName;
    private final MegamorphicMethod<String> getValue;
    private final MegamorphicMethod<String> getDomain;
    private final MegamorphicMethod<String> getPath;
    private final MegamorphicMethod<String> getComment;
    private final MegamorphicMethod<Void> setDomain;
    private final MegamorphicMethod<Void> setPath;
    private final MegamorphicMethod<Void> setComment;
    private final MegamorphicMethod<Boolean> getSecure;
    /**
     * Cached constructor: null until the first newCookie call, and replaced whenever the check in
     * newCookie rejects it.
     */
    private Constructor<? extends Object> newStringString;
    /**
     * Dotted binary name, while the handles use slash names; one prefix serves both forms, so it
     * must be a single package segment with no separator inside it.
     */
    final String cookieClassName;

    public CookieAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        getName = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getName()Ljava/lang/String;");
        getValue = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getValue()Ljava/lang/String;");
        getDomain = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getDomain()Ljava/lang/String;");
        getPath = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getPath()Ljava/lang/String;");
        getComment = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getComment()Ljava/lang/String;");
        setDomain = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.setDomain(Ljava/lang/String;)V");
        setPath = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.setPath(Ljava/lang/String;)V");
        setComment = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.setComment(Ljava/lang/String;)V");
        getSecure = new MegamorphicMethod(JAVAX + "/servlet/http/Cookie.getSecure()Z");

        cookieClassName = (JAVAX + ".servlet.http.Cookie");
    }

    public Object newCookie(Object classLoaderHost, Object encodedName, String encodedValue) {
        try {
            // Reading the field once into a local means the check and the newInstance call below
            // use the same constructor, even if another call replaces the field meanwhile.
            Constructor<? extends Object> newStringString = this.newStringString;
            // The cached constructor is reused only when its declaring class is assignable from
            // the host's class. Otherwise Cookie is loaded through the host's own class loader,
            // not this class's, and its public (String, String) constructor becomes the new cache.
            if (newStringString == null || !newStringString.getDeclaringClass().isAssignableFrom(classLoaderHost.getClass())) {
                Class<?> cookieClass = classLoaderHost.getClass().getClassLoader().loadClass(cookieClassName);
                this.newStringString = newStringString = cookieClass.getConstructor(String.class, String.class);
                newStringString.setAccessible(true);
            }
            return newStringString.newInstance(encodedName, encodedValue);
        } catch (Throwable e) {
            // An exception thrown inside the Cookie constructor arrives wrapped in
            // InvocationTargetException and is unwrapped, so the caller sees the original.
            // Instantiation, access and argument errors are reported to the SERVLET self-test
            // before being rethrown.
            if (e instanceof InvocationTargetException)
                e = ((InvocationTargetException) e).getTargetException();
            else if (e instanceof InstantiationException || e instanceof IllegalAccessError || e instanceof IllegalArgumentException)
                BuiltInSelfTest.SERVLET.failIfEnabled(e);
            UnsafeUtils.throwException(e);
            // Reached only if throwException returns normally.
            return null;
        }
    }

    public String getName(Object cookie) {
        return getName.invokeString(cookie);
    }

    public String getValue(Object cookie) {
        return getValue.invokeString(cookie);
    }

    public String getDomain(Object cookie) {
        return getDomain.invokeString(cookie);
    }

    public void setDomain(Object cookie, String domain) {
        setDomain.invoke(cookie, domain);
    }

    public String getPath(Object cookie) {
        return getPath.invokeString(cookie);
    }

    public void setPath(Object cookie, String path) {
        setPath.invoke(cookie, path);
    }

    public String getComment(Object cookie) {
        return getComment.invokeString(cookie);
    }

    public void setComment(Object cookie, String comment) {
        setComment.invoke(cookie, comment);
    }

    public boolean getSecure(Object cookie) {
        return getSecure.invokeBoolean(cookie);
    }

    /**
     * Returns the value of the first cookie whose name equals cookieName, skipping null entries; a
     * null array or no match gives null. Example: with cookies a=1 and a=2, asking for a returns
     * 1. cookieName must not be null, since equals is called on it.
     */
    public String getCookieValue(Object[] cookies, String cookieName) {
        if (cookies != null)
            for (Object cookie : cookies) {
                if (cookie != null && cookieName.equals(getName(cookie)))
                    return getValue(cookie);
            }
        return null;
    }
}
