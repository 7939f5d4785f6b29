/*
 * Describes an expression-valued parameter by asking the resolver to build its named value info
 * for the parameter. That info's default value, after DefaultNone.undefault, becomes the second
 * ParameterSource argument, and the last two arguments are always false and null.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class ExpressionValueMethodArgumentResolverMirror extends ArgumentResolverMirror {
    ExpressionValueMethodArgumentResolverMirror() {
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object namedArgumentInfo = NameValueInfoBridge.getNamedValueInfoFromResolver(argumentResolver, methodParameter);

        final String value = NameValueInfoBridge.getDefaultValue(namedArgumentInfo);

        return new ParameterSource("expressionValue", value, false, null);
    }
}
