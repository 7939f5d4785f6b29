/*
 * Gives access to a JSP BodyContent object whose class belongs to the servlet namespace chosen at
 * construction, so callers never name that type. The constructor builds one MegamorphicMethod per
 * BodyContent method from a JVM descriptor string with the namespace prefix spliced in. Each
 * public method passes its receiver straight to the matching handle. getProxySuperclass picks
 * between the BodyContent and JspWriter class names by running isInstanceOf on the given object.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.MegamorphicMethod;

public class BodyContentAccessor {
    private final MegamorphicMethod<Void> clearBody;
    private final MegamorphicMethod<?> getEnclosingWriter;
    private final MegamorphicMethod<?> getReader;
    private final MegamorphicMethod<String> getString;
    private final MegamorphicMethod<Void> writeOut;

    private final ClassName bodyContent;
    private final ClassName jspWriter;

    public BodyContentAccessor(ServletApiVersion servletApiVersion) {
        // The prefix is joined to slash-separated internal names and also fills the owner and
        // return types inside getEnclosingWriter's descriptor.
        String JAVAX = servletApiVersion.namespacePrefix;
        clearBody = new MegamorphicMethod(JAVAX + "/servlet/jsp/tagext/BodyContent.clearBody()V");
        getEnclosingWriter = new MegamorphicMethod(JAVAX + "/servlet/jsp/tagext/BodyContent.getEnclosingWriter()L" + JAVAX + "/servlet/jsp/JspWriter;");
        getReader = new MegamorphicMethod(JAVAX + "/servlet/jsp/tagext/BodyContent.getReader()Ljava/io/Reader;");
        getString = new MegamorphicMethod(JAVAX + "/servlet/jsp/tagext/BodyContent.getString()Ljava/lang/String;");
        writeOut = new MegamorphicMethod(JAVAX + "/servlet/jsp/tagext/BodyContent.writeOut(Ljava/io/Writer;)V");

        bodyContent = ClassName.fromSlashName(JAVAX + "/servlet/jsp/tagext/BodyContent");

        jspWriter = ClassName.fromSlashName(JAVAX + "/servlet/jsp/JspWriter");
    }

    /**
     * Tests the object against the owner type of the getEnclosingWriter handle, BodyContent,
     * instead of holding a separate class reference for the check.
     */
    public boolean isInstanceOf(Object bodyContent) {
        return getEnclosingWriter.isInstanceOf(bodyContent);
    }

    public void clearBody(Object bodyContent) {
        clearBody.invoke(bodyContent);
    }

    public Object getEnclosingWriter(Object bodyContent) {
        return getEnclosingWriter.invoke(bodyContent);
    }

    public Object getReader(Object bodyContent) {
        return getReader.invoke(bodyContent);
    }

    public String getString(Object bodyContent) {
        return getString.invokeString(bodyContent);
    }

    public void writeOut(Object bodyContent, Object writer) {
        writeOut.invoke(bodyContent, writer);
    }

    /**
     * Example: a BodyContent instance yields the BodyContent class name, and any object failing
     * that check, such as a plain JspWriter, yields the JspWriter name.
     */
    public ClassName getProxySuperclass(Object responseWrapper) {
        if (isInstanceOf(responseWrapper))
            return bodyContent;
        else
            return jspWriter;
    }
}
