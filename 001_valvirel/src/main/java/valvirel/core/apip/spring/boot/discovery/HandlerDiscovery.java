/*
 * Builds a Handler model from a Spring HandlerMethod that is reached only through reflective
 * handles named by JVM-style descriptors. The handler's identity comes from its bridged method:
 * the declaring class's simple and full names plus a method id. Each method parameter becomes a
 * HandlerParameter with a name, a source chosen by the given ParameterSourceDiscovery, and a
 * printable type name.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Type;

import valvirel.core.apip.spring.boot.model.Handler;
import valvirel.core.apip.spring.boot.model.HandlerParameter;
import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

final class HandlerDiscovery {

  private static final MegamorphicField<Method> HM_BRIDGED_METHOD_FIELD = new MegamorphicField<>("org/springframework/web/method/HandlerMethod.bridgedMethod");
  private static final MegamorphicMethod<Object[]> HM_GET_METHOD_PARAMETERS = new MegamorphicMethod<>("org/springframework/web/method/HandlerMethod.getMethodParameters()[Lorg/springframework/core/MethodParameter;");
  private static final MegamorphicMethod<String> METHOD_PARAMETER_GET_PARAMETER_NAME = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterName()Ljava/lang/String;");
  private static final MegamorphicMethod<Class<?>> METHOD_PARAMETER_GET_PARAMETER_TYPE = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getGenericParameterType()Ljava/lang/reflect/Type;");

  private HandlerDiscovery() { throw new UnsupportedOperationException(); }

  public static Handler fromHandlerMethod(final ParameterSourceDiscovery parameterSourceDiscovery, final Object method) {
    final Method bridgedMethod = HM_BRIDGED_METHOD_FIELD.getObject(method);
    final Class declaringClass = bridgedMethod.getDeclaringClass();
    // The method id takes JVM form: internal class name, '.', method name, then descriptor; e.g.
    // String get(long) on com.example.Foo gives com/example/Foo.get(J)Ljava/lang/String;.
    final String methodId = Type.getInternalName(declaringClass) + '.' + bridgedMethod.getName() + Type.getMethodDescriptor(bridgedMethod);
    final List<HandlerParameter> parameters = getMethodParameters(parameterSourceDiscovery, method);
    return new Handler(declaringClass.getSimpleName(), declaringClass.getName(), methodId, parameters);
  }

  private static List<HandlerParameter> getMethodParameters(final ParameterSourceDiscovery parameterSourceDiscovery, final Object object) {
    final Object [] methodParameters = HM_GET_METHOD_PARAMETERS.invoke(object);
    // A null or empty parameter array both give an immutable empty list.
    if (methodParameters == null || methodParameters.length <= 0)
      return Collections.emptyList();
    else {
      final List<HandlerParameter> parameters = new ArrayList<>(methodParameters.length);
      for (int i = 0; i < methodParameters.length; ++i) {
        final Object methodParameter = methodParameters[i];
        final String parameterName = METHOD_PARAMETER_GET_PARAMETER_NAME.invoke(methodParameter);
        final java.lang.reflect.Type parameterType = METHOD_PARAMETER_GET_PARAMETER_TYPE.invoke(methodParameter);
        final ParameterSource source = parameterSourceDiscovery.getSource(methodParameter);
        // When no name is found, a positional name is used instead; e.g. the third parameter
        // becomes arg2.
        parameters.add(new HandlerParameter(parameterName == null ? "arg" + i : parameterName, source, getParameterTypeName(parameterType)));
      }
      return parameters;
    }
  }

  private static String getParameterTypeName(final java.lang.reflect.Type parameterType) {
    // Class.toString prefixes an interface with 'interface ', and that prefix is removed here; a
    // class keeps its 'class ' prefix.
    return parameterType.toString().replace("interface ","");
  }

}
