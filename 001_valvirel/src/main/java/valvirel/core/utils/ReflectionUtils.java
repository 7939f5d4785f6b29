package valvirel.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reflection helpers: declared members regardless of access, reflective calls and the call stack.
 */
public final class ReflectionUtils {
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Class<?>[] NO_ARGUMENT_TYPES = new Class<?>[0];

    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ReflectionUtils() {
    }

    /**
     * @return the declared field of the class, made accessible
     */
    public static Field getDeclaredFieldUnsafe(final Class<?> clazz, final String name) throws NoSuchFieldException {
        final Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * @return the declared method of the class, made accessible
     */
    public static Method getDeclaredMethodUnsafe(final Class<?> clazz, final String name, final Class<?>... parameterTypes)
            throws NoSuchMethodException {
        final Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * @return the field of that name declared by the class or its nearest superclass, or null
     */
    public static Field getDeclaringField(final Class<?> clazz, final String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * @return the field of that name declared by the class or its nearest superclass
     * @throws IllegalStateException if there is none
     */
    public static Field getDeclaringFieldOrFail(final Class<?> clazz, final String name) {
        final Field field = getDeclaringField(clazz, name);
        if (field == null) {
            throw new IllegalStateException("Field " + clazz.getName() + "." + name + " not found");
        }
        return field;
    }

    /**
     * @return the static final String fields of the class that carry the annotation, by the field's value
     */
    public static <A extends Annotation> Map<String, A> getAnnotatedConstantFields(final Class<A> annotation,
                                                                                 final Class<?> clazz) {
        final Map<String, A> result = new HashMap<String, A>();
        for (final Field field : clazz.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            final A found = field.getAnnotation(annotation);
            if (found == null || !Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers)
                    || field.getType() != String.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                result.put((String) field.get(null), found);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    public static int invokeInt(final Method method, final Object target, final Object... args) {
        return ((Number) invoke(method, target, args)).intValue();
    }

    public static long invokeLong(final Method method, final Object target, final Object... args) {
        return ((Number) invoke(method, target, args)).longValue();
    }

    private static Object invoke(final Method method, final Object target, final Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            final Exception cause = deInvoke(e);
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /**
     * Unwraps the exception thrown by a reflectively called method; an Error is rethrown as is.
     *
     * @return the exception to throw in place of the InvocationTargetException
     */
    public static Exception deInvoke(final InvocationTargetException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause instanceof Exception ? (Exception) cause : e;
    }

    /**
     * @param depth 0 for ReflectionUtils itself, 1 for the class calling this method, 2 for its caller, and so on
     * @return the class at that depth of the call stack, or null if the stack is not that deep
     */
    public static Class<?> getCallerClass(final int depth) {
        return STACK_WALKER.walk(frames -> frames.skip(depth)
                .map(StackWalker.StackFrame::getDeclaringClass)
                .findFirst()
                .orElse(null));
    }

    /**
     * @return the classes of the call stack, from the class calling this method outwards
     */
    public static Class<?>[] getCallerClasses() {
        final List<Class<?>> classes = STACK_WALKER.walk(frames -> frames.skip(1)
                .map(StackWalker.StackFrame::getDeclaringClass)
                .collect(Collectors.toList()));
        return classes.toArray(NO_ARGUMENT_TYPES);
    }
}
