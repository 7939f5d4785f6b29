/*
 * Finds the MatrixVariable annotation on a Spring method parameter by class name and reads its
 * pathVar attribute through a reflective handle. Returns null when the parameter has no such
 * annotation; otherwise the raw attribute is passed through DefaultNone.undefault.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.hacks.DefaultNone;
import valvirel.core.utils.MegamorphicMethod;

final class MatrixParamUtils {
    private static final MegamorphicMethod<String> MATRIX_VARIABLE_PATH_VAR = new MegamorphicMethod<>("org/springframework/web/bind/annotation/MatrixVariable.pathVar()Ljava/lang/String;");

    public static String getMatrixPathVar(Object methodParameter) {
        Object matrixVariableAnnotationInstance = ParameterAnnotationUtils.getMethodParameterAnnotation("org.springframework.web.bind.annotation.MatrixVariable", methodParameter);
        if (matrixVariableAnnotationInstance == null) {
            return null;
        }

        return DefaultNone.undefault(MATRIX_VARIABLE_PATH_VAR.invoke(matrixVariableAnnotationInstance));
    }
}
