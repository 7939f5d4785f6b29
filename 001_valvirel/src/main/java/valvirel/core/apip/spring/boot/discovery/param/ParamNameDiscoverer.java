/*
 * Finds a Spring method parameter's name, first by asking the parameter itself. If that fails, it
 * asks the wrapped Spring ParameterNameDiscoverer for all names of the declaring method and picks
 * the one at the parameter's index. Every lookup goes through reflective handles.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.reflect.Method;

import valvirel.core.utils.MegamorphicMethod;

public final class ParamNameDiscoverer {
    /**
     * The Spring ParameterNameDiscoverer instance on which getParameterNames is invoked in the
     * fallback step.
     */
    private final Object instance;

    public ParamNameDiscoverer(Object instance) {
        this.instance = instance;
    }

    private static final MegamorphicMethod<String> METHOD_PARAMETER_GET_PARAMETER_NAME;
    private static final MegamorphicMethod<Method> METHOD_PARAMETER_GET_METHOD;
    private static final MegamorphicMethod<Integer> METHOD_PARAMETER_GET_PARAMETER_INDEX;
    private static final MegamorphicMethod<String[]> PND_GET_METHOD_PARAMETER_NAMES;

    static {
        METHOD_PARAMETER_GET_PARAMETER_NAME = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterName()Ljava/lang/String;");
        METHOD_PARAMETER_GET_METHOD = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getMethod()Ljava/lang/reflect/Method;");
        METHOD_PARAMETER_GET_PARAMETER_INDEX = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterIndex()I");

        PND_GET_METHOD_PARAMETER_NAMES = new MegamorphicMethod<>("org/springframework/core/ParameterNameDiscoverer.getParameterNames(Ljava/lang/reflect/Method;)[Ljava/lang/String;");
    }

    /**
     * Returns null rather than throwing whenever a step yields nothing.
     */
    public String getName(Object methodParameter) {
        final String s = METHOD_PARAMETER_GET_PARAMETER_NAME.invoke(methodParameter);
        if (s != null) {
            return s;
        }

        // A null Method, as for a constructor parameter, ends the search with null.
        final Method m = METHOD_PARAMETER_GET_METHOD.invoke(methodParameter);
        if (m == null) {
            return null;
        }

        final String[] arr = PND_GET_METHOD_PARAMETER_NAMES.invoke(instance, m);
        if (arr == null) {
            return null;
        }

        final int index = METHOD_PARAMETER_GET_PARAMETER_INDEX.invokeInt(methodParameter);

        // Guards the array read: an index of -1, which Spring uses for a method's return type, or
        // an index past the end of the names array yields null instead of an exception.
        if (index < 0 || index >= arr.length) {
            return null;
        }

        return arr[index];
    }
}
