/*
 * Describes a parameter bound to a map of matrix variables, labelled matrixVariableMap. The second
 * argument is the annotation's pathVar, or null without a MatrixVariable annotation, and the
 * parameter is never required.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class MatrixVariableMapMethodArgumentResolverMirror extends ArgumentResolverMirror {
    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final String matrixPathVar = MatrixParamUtils.getMatrixPathVar(methodParameter);

        return new ParameterSource(
                "matrixVariableMap",
                matrixPathVar,
                false,
                null
        );
    }
}
