/*
 * Builds the ServletInputStream class name under the given servlet API version's namespace prefix.
 */
package valvirel.core.servlet;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.ClassName;

abstract class ServletClassNames {
    static ClassName servletInputStreamFqn(ServletApiVersion servletVersion) {
        return ClassName.fromDotName(servletVersion.namespacePrefix + ".servlet.ServletInputStream");
    }
}
