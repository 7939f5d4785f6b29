/*
 * Resolves a method named by an internal-notation symbol such as
 * "java/util/Optional.get()Ljava/lang/Object;" on first use and invokes it reflectively. The first
 * call to invoke, isSupported, isInstanceOf or getDeclaringClass runs initAccess. initAccess
 * resolves the class through the inherited classLoader and symbol, caches the Method, and marks
 * the handle initialized even when nothing matched. Invocation goes through invokeExact, which
 * subclasses override. Failures pass through invokeFailed, which reports to the handle's
 * BuiltInSelfTest channel when it is enabled. The typed invokeX methods add a check on the boxed
 * result.
 */
package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Lazy cached method access, ClassLoader determination is made using the caller.
 */
public class MethodAccess<V> extends TypeAccess {
    /**
     * Null means the lookup found no match. The subclasses in this package set initialized to true
     * in their constructors, so this lazy lookup is skipped and they resolve per target instead.
     */
    protected Method method;
	protected boolean initialized;

    MethodAccess(ClassLoader classLoader, String methodSymbol) {
        this(BuiltInSelfTest.REFLECTION, classLoader, methodSymbol);
    }

    public MethodAccess(String methodSymbol) {
        super(BuiltInSelfTest.REFLECTION, methodSymbol);
        // Each constructor checks the descriptor part of the symbol against its self-test channel
        // before any lookup happens.
        DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, methodSymbol);
    }

    public MethodAccess(BuiltInSelfTest bistType, ClassLoader classLoader, String methodSymbol) {
		super(bistType, classLoader, methodSymbol);
        DescriptorVerifier.testMethodDescriptor(bistType, methodSymbol);
	}

	public MethodAccess(BuiltInSelfTest bistType, String methodSymbol) {
        super(bistType, methodSymbol);
        DescriptorVerifier.testMethodDescriptor(bistType, methodSymbol);
    }

    final void initAccess() {
        if (initialized) return;
        // Runs once: initialized is set afterwards whatever the outcome, so a failed lookup is not
        // retried and later calls see method as null.
        method = getMethod(classLoader, symbol);
        if (method != null) {
            if (!method.isAccessible()) {
                bistType.failIfEnabled("Method must be accessible");
            }
        }
		initialized = true;
	}

    final Method getMethod(ClassLoader classLoader, String methodSymbol) {
		Class<?> clazz = getClass(classLoader, getClassNameFromSymbol(methodSymbol));
		if (clazz == null) return null;
		String methodName = getMethodNameFromSymbol(methodSymbol);
		String methodDescriptor = getMethodDescriptorFromSymbol(methodSymbol);
		try {
			// Matches on the name and the full ASM descriptor, so overloads are told apart;
			// "toString()Ljava/lang/String;" matches only the no-argument toString. Only methods
			// declared by the class itself are searched, not inherited ones.
			for (Method m : clazz.getDeclaredMethods()) {
				if (m.getName().equals(methodName) &&
						Type.getMethodDescriptor(m).equals(methodDescriptor)) {
					m.setAccessible(true);
					return m;
				}
			}
		} catch (Exception e) {
			throw bistType.failWithThrow(e);
		}
		return null;
	}


	public final Class<?> getDeclaringClass() {
		if (!initialized) {
			initAccess();
		}
		if (method != null) {
			return method.getDeclaringClass();
		} else {
			return null;
	    }
	}

    @Override
    public boolean isSupported() {
        if (!initialized) {
            initAccess();
        }
		return method != null;
	}

    public final boolean isInstanceOf(Object target) {
        if (!initialized) {
            initAccess();
        }
        return isInstanceOfExact(method, target);
    }

    protected boolean isInstanceOfExact(Method method, Object target) {
		if (method == null) {
			return false;
		} else {
			Class<?> declaringType = method.getDeclaringClass();
			Class<?> targetType = target.getClass();
			int m = method.getModifiers();
			// A static method matches only a target of exactly its declaring class, while an
			// instance method also accepts subclasses; a method declared in AbstractList matches
			// an ArrayList target only if it is not static.
			return Modifier.isStatic(m) ? declaringType == targetType : declaringType.isAssignableFrom(targetType);
		}
	}

    private void failForType(Object ret, Class<?> expectedType) {
        String message = invalidResultTypeMessage(method, ret, expectedType);
        if (bistType.isEnabled()){
            bistType.fail(message);
        }
        // Throws whether or not the self-test channel is enabled; the channel only adds a report.
        throw new UnsupportedOperationException(message);
    }

	static String invalidResultTypeMessage(Method method, Object ret, Class<?> expectedType) {
		return "MethodAccess invalid return type '" + ret + "' for method '" + method + "', required type '" + expectedType + "'";
	}


	public final boolean invokeBoolean(Object target, Object... params) {
		Object ret = invoke(target, params);
		// A null result also fails this check, so a method returning null or void cannot be read
		// as a primitive.
		if (!(ret instanceof Boolean)) {
            failForType(ret, boolean.class);
		}
		return (Boolean) ret;
	}

	public final byte invokeByte(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Byte)) {
            failForType(ret, byte.class);
		}
		return (Byte) ret;
	}

	public final char invokeChar(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Character)) {
            failForType(ret, char.class);
		}
		return (Character) ret;
	}

	public final short invokeShort(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Short)) {
            failForType(ret, short.class);
		}
		return (Short) ret;
	}

	public final int invokeInt(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Integer)) {
            failForType(ret, int.class);
		}
		return (Integer) ret;
	}

	public final float invokeFloat(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Float)) {
            failForType(ret, float.class);
		}
		return (Float) ret;
	}

	public final long invokeLong(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Long)) {
            failForType(ret, long.class);
		}
		return (Long) ret;
	}

	public final double invokeDouble(Object target, Object... params) {
		Object ret = invoke(target, params);
		if (!(ret instanceof Double)) {
            failForType(ret, double.class);
		}
		return (Double) ret;
	}

	public final String invokeString(Object target, Object... params) {
		Object ret = invoke(target, params);
		// Unlike the primitive variants, a null result is accepted and returned as is.
		if (ret != null && !(ret instanceof String)) {
            failForType(ret, String.class);
		}
		return (String) ret;
	}


	public final V invokeStatic() {
		// A null target is what Method.invoke expects for static methods.
		return invoke(null, ReflectionUtils.EMPTY_ARGS);
	}

	public final V invokeStatic(Object... params) {
		return invoke(null, params);
	}

	public final V invoke(Object target) {
		return invoke(target, ReflectionUtils.EMPTY_ARGS);
	}

	public final V invoke(Object target, Object... params) {
		if (!initialized) {
            initAccess();
        }
		return invokeExact(method, target, params);
	}

	/**
	 * The default strategy calls Method.invoke directly, so a null method surfaces as a
	 * NullPointerException, which invokeFailed turns into an UnsupportedOperationException.
	 */
	V invokeExact(Method method, Object target, Object[] params) {
		try {
			return (V) MethodAccessInvokeStrategy.DEFAULT.invoke(method, target, params);
		} catch (Throwable e){
			throw invokeFailed(e, target, params);
		}
	}

    /**
     * Returns RuntimeException so callers can write throw invokeFailed(...). An exception thrown
     * by the invoked method is unwrapped from InvocationTargetException and rethrown. Any other
     * Exception becomes an UnsupportedOperationException naming the method, target type and
     * parameters. An ExceptionInInitializerError is replaced by its cause.
     */
    protected RuntimeException invokeFailed(Throwable e, Object target, Object[] params) {
        if (e instanceof InvocationTargetException) {
            e = e.getCause();
        } else if (e instanceof NullPointerException || e instanceof Exception){
            e = unsupported(e, target, params);
        } else if (e instanceof ExceptionInInitializerError){
            e = e.getCause();
        }
		throw UnsafeUtils.throwException(e);
	}

    private UnsupportedOperationException unsupported(Throwable e, Object target, Object[] params) {
        String message = unsupportedMessage(method, target, params);
        if (bistType.isEnabled()){
            bistType.fail(e, message);
        }
        UnsupportedOperationException unsupportedOperationException = new UnsupportedOperationException(message);
        if (e != null){
            unsupportedOperationException.initCause(e);
        }
        return unsupportedOperationException;
    }

    /**
     * A null target and null params are printed as "null" rather than dereferenced.
     */
    static String unsupportedMessage(Method method, Object target, Object[] params) {
        return "MethodAccess failure '" + method + "' with target type '" + (target == null ? "null" : target.getClass()) + "' and params '" + (params == null ? "null" : Arrays.toString(params)) + "'";
    }

}
