/*
 * Forwards Servlet.service calls for an untyped servlet, request and response to one
 * MegamorphicMethod whose descriptor uses the configured namespace for the Servlet, ServletRequest
 * and ServletResponse types.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletAccessor {
    private final MegamorphicMethod<Void> service;

    public ServletAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        service = new MegamorphicMethod(JAVAX + "/servlet/Servlet.service(L" + JAVAX + "/servlet/ServletRequest;L" + JAVAX + "/servlet/ServletResponse;)V");
    }

    public void service(Object servlet, Object request, Object response) {
        service.invoke(servlet, request, response);
    }
}
