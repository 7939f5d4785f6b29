/*
 * Reaches the JSP page context of the configured namespace without naming its type. getOut and
 * popBody each hold one handle declared on JspContext and one on PageContext. They try the two in
 * that order with isInstanceOf and invoke the first that accepts the object. getResponse exists
 * only in the PageContext form.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MegamorphicMethod;

public class JspContextAccessor {
    private final MegamorphicMethod jspContext_getOut;
    private final MegamorphicMethod pageContext_getOut;
    private final MegamorphicMethod getResponse;
    private final MegamorphicMethod jspContext_popBody;
    private final MegamorphicMethod pageContext_popBody;

    JspContextAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        jspContext_getOut = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspContext.getOut()L" + JAVAX + "/servlet/jsp/JspWriter;");
        pageContext_getOut = new MegamorphicMethod(JAVAX + "/servlet/jsp/PageContext.getOut()L" + JAVAX + "/servlet/jsp/JspWriter;");
        getResponse = new MegamorphicMethod(JAVAX + "/servlet/jsp/PageContext.getResponse()L" + JAVAX + "/servlet/ServletResponse;");
        jspContext_popBody = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspContext.popBody()L" + JAVAX + "/servlet/jsp/JspWriter;");
        pageContext_popBody = new MegamorphicMethod(JAVAX + "/servlet/jsp/PageContext.popBody()L" + JAVAX + "/servlet/jsp/JspWriter;");
    }

    public Object getResponse(Object pageContext) {
        return getResponse.invoke(pageContext);
    }

    public Object getOut(Object jspContext) {
        // JspContext is tested first, so an object accepted by both handles is invoked through the
        // JspContext one.
        if (jspContext_getOut.isInstanceOf(jspContext)) return jspContext_getOut.invoke(jspContext);
        if (pageContext_getOut.isInstanceOf(jspContext)) return pageContext_getOut.invoke(jspContext);
        // An object matching neither type ends here, and the exception built by the SERVLET
        // self-test is thrown, so this method never returns null.
        throw BuiltInSelfTest.SERVLET.failIfEnabledWithThrow("Unknown type in JspContextAccess.getOut(): " + jspContext);
    }

    public Object popBody(Object jspContext) {
        if (jspContext_popBody.isInstanceOf(jspContext)) return jspContext_popBody.invoke(jspContext);
        if (pageContext_popBody.isInstanceOf(jspContext)) return pageContext_popBody.invoke(jspContext);
        throw BuiltInSelfTest.SERVLET.failIfEnabledWithThrow("Unknown type in JspContextAccess.popBody(): " + jspContext);
    }
}
