/*
 * Turns a Spring argument resolver and a method parameter, both passed as plain Object, into a
 * ParameterSource that says where a handler parameter's value comes from. Callers get a concrete
 * mirror from one of the static factories, which fix any ParamNameDiscoverer or source label up
 * front. They then call describe once for each resolver and parameter pair.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

public abstract class ArgumentResolverMirror {
    public abstract ParameterSource describe(Object argumentResolver, Object methodParameter);

    /**
     * The source label given here is copied unchanged into every ParameterSource this mirror
     * returns, while the name, required flag and default come from the resolver.
     */
    public static ArgumentResolverMirror namedArgumentFrom(
            ParamNameDiscoverer paramNameDiscoverer,
            String source) {
        return new NamedValueArgumentResolverMirror(paramNameDiscoverer, source);
    }

    public static ArgumentResolverMirror simple(String source) {
        return new SimpleSourceMirror(source);
    }

    public static ArgumentResolverMirror pathMatrixParam(ParamNameDiscoverer paramNameDiscoverer) {
        return new MatrixVariableMethodArgumentResolverMirror(paramNameDiscoverer);
    }

    public static ArgumentResolverMirror pathMatrixMapParam() {
        return new MatrixVariableMapMethodArgumentResolverMirror();
    }

    public static ArgumentResolverMirror requestBody() {
        return new RequestResponseBodyMethodProcessorMirror();
    }

    public static ArgumentResolverMirror requestPart(ParamNameDiscoverer paramNameDiscoverer) {
        return new RequestPartMethodArgumentResolverMirror(paramNameDiscoverer);
    }

    public static ArgumentResolverMirror expressionValue() {
        return new ExpressionValueMethodArgumentResolverMirror();
    }
}
