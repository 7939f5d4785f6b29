/*
 * Forwards Filter.doFilter calls to one MegamorphicMethod whose descriptor spells the filter,
 * request, response and chain types with the configured namespace prefix. The constructor is
 * package-private, so instances come from within this package.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class FilterAccessor {
    private final MegamorphicMethod<Void> doFilter;

    FilterAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        doFilter = new MegamorphicMethod(JAVAX + "/servlet/Filter.doFilter(L" + JAVAX + "/servlet/ServletRequest;L" + JAVAX + "/servlet/ServletResponse;L" + JAVAX + "/servlet/FilterChain;)V");
    }

    public void doFilter(Object filter, Object request, Object response, Object filterChain) {
        doFilter.invoke(filter, request, response, filterChain);
    }
}
