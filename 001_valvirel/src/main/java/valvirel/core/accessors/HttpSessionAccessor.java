/*
 * Forwards HttpSession calls on untyped session objects to MegamorphicMethod handles, one per
 * method, built from JVM descriptors in the configured servlet namespace.
 */
package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class HttpSessionAccessor {
    /**
     * The handles are package-private rather than private, so other classes in this package can
     * call them directly without the wrapper methods.
     */
    final MegamorphicMethod<String> getId;
    final MegamorphicMethod<Boolean> isNew;
    final MegamorphicMethod<Object> getAttribute;
    final MegamorphicMethod<Enumeration<String>> getAttributeNames;
    final MegamorphicMethod<Void> setAttribute;
    final MegamorphicMethod<Void> invalidate;

    HttpSessionAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        getId = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.getId()Ljava/lang/String;");
        isNew = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.isNew()Z");
        getAttribute = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
        getAttributeNames = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");
        setAttribute = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
        invalidate = new MegamorphicMethod(JAVAX + "/servlet/http/HttpSession.invalidate()V");
    }


    public void invalidate(Object httpSession) {
        invalidate.invoke(httpSession);
    }

    public void setAttribute(Object httpSession, String name, Object value) {
        setAttribute.invoke(httpSession, name, value);
    }

    /**
     * The handle's generic type gives the Enumeration<String> result without a cast here, so the
     * element type is not checked at this point.
     */
    public Enumeration<String> getAttributeNames(Object httpSession) {
        return getAttributeNames.invoke(httpSession);
    }

    public Object getAttribute(Object httpSession, String name) {
        return getAttribute.invoke(httpSession, name);
    }

    /**
     * Uses the boolean-returning invoke variant matching the ()Z descriptor; getId likewise uses
     * the String variant.
     */
    public boolean isNew(Object httpSession) {
        return isNew.invokeBoolean(httpSession);
    }

    public String getId(Object httpSession) {
        return getId.invokeString(httpSession);
    }

}
