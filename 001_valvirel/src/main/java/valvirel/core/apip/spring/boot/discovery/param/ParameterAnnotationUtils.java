/*
 * Finds an annotation of a given type, named by its fully qualified class name, among a Spring
 * method parameter's annotations. The annotations are fetched through a reflective handle, and
 * each one is tested by walking its runtime class's interface graph. Because the match depends
 * only on names, the first annotation whose name matches is returned.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import valvirel.core.utils.MegamorphicMethod;

final class ParameterAnnotationUtils {
    private static final MegamorphicMethod<Annotation[]> METHOD_PARAMETER_GET_ANNOTATIONS;

    static {
        METHOD_PARAMETER_GET_ANNOTATIONS = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterAnnotations()[Ljava/lang/annotation/Annotation;");
    }

    public static Object getMethodParameterAnnotation(String target, Object methodParameter) {
        // A null array is treated as having no annotations, so the result is null.
        final Annotation[] annotations = METHOD_PARAMETER_GET_ANNOTATIONS.invoke(methodParameter);
        if (annotations == null) {
            return null;
        }

        for (Annotation a: annotations) {
            if (isInstanceOf(a, target)) {
                return a;
            }
        }

        return null;
    }

    // Breadth-first search over the annotation's class and all its interfaces, matching by name.
    private static boolean isInstanceOf(Annotation instance, String targetName) {
        final Queue<Class<?>> queue = new LinkedList<>();
        final Set<Class<?>> encountered = new HashSet<>();

        final Class<?> instanceClass = instance.getClass();
        // Checks the runtime class itself first; annotation instances are usually proxies, so a
        // match normally comes from an interface found below.
        if (instanceClass.getName().equals(targetName)) {
            return true;
        }

        queue.add(instanceClass);
        encountered.add(instanceClass);

        while (queue.size() > 0) {
            final Class<?> c = queue.remove();

            final Class<?>[] interfaces = c.getInterfaces();
            for (Class<?> i: interfaces) {
                if (i.getName().equals(targetName)) {
                    return true;
                }

                // The encountered set keeps an interface reachable by several paths from being
                // queued twice, so each one is expanded once. Superclasses are never queued, only
                // interfaces.
                if (encountered.add(i)) {
                    queue.add(i);
                }
            }
        }

        return false;
    }
}
