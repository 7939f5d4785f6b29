package valvirel.core.utils;

import java.lang.reflect.Method;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Default method access that handle context changes where the target instance will change the ccl identity.
 */
public final class MegamorphicMethod<V> extends MethodAccess<V> {

	private final static Object EMPTY = void.class;

	private final MethodAccessInvokeStrategy invokeStrategy;

	private Object lastFailedClassLoader = EMPTY;

	public MegamorphicMethod(String methodSymbol) {
		this(MethodAccessInvokeStrategy.DEFAULT, methodSymbol);
	}

	public MegamorphicMethod(MethodAccessInvokeStrategy invokeStrategy, String methodSymbol) {
		super(methodSymbol);
		this.invokeStrategy = invokeStrategy;
		initialized = true;
	}

	public MegamorphicMethod(ClassLoader classLoader, String methodSymbol) {
		super(classLoader, methodSymbol);
		invokeStrategy = MethodAccessInvokeStrategy.DEFAULT;
		initialized = true;
	}

	MegamorphicMethod(BuiltInSelfTest bistType, ClassLoader classLoader, String methodSymbol) {
		super(bistType, classLoader, methodSymbol);
		invokeStrategy = MethodAccessInvokeStrategy.DEFAULT;
		initialized = true;
	}

	/**
	 * Always false, because the method is resolved per target rather than up front. The call is
	 * also reported to the reflection self-test when that is enabled.
	 */
	@Override
	public boolean isSupported() {
		BuiltInSelfTest.REFLECTION.failIfEnabled("");
		return false;
	}

	@Override
	protected boolean isInstanceOfExact(Method method, Object target) {
		// Same guard as the field accessors. With a null target, an already cached method is used
		// unchecked.
		if (method == null || target != null) { // do not check method on null. user should know what he want.
			method = checkMethod(target, method);
		}
		return super.isInstanceOfExact(method, target);
	}


	@Override
	ClassLoader getCallerClassLoader() {
		// bypass the caller ClassLoader unwanted value
		return null;
	}

	@Override
	V invokeExact(Method method, Object target, Object[] params) {
		if (method == null || target != null) { // do not check method on null. user should know what he want.
			method = checkMethod(target, method);
		}
		try {
			// With DEFAULT a null method raises NullPointerException, which invokeFailed turns
			// into UnsupportedOperationException. RETURN_NULL_IF_METHOD_IS_NULL returns null
			// instead.
			return (V) invokeStrategy.invoke(method, target, params);
		} catch (Throwable e){
			throw invokeFailed(e, target, params);
		}
	}

	private Method checkMethod(Object target, Method method) {
		if (method == null || !method.getDeclaringClass().isAssignableFrom(target.getClass())) {
			// Target type has changed, look the method up again.
			return reloadMethod(target);
		}
		return method;
	}


	/**
	 * Unlike MegamorphicField, a null target falls back to the loader given at construction. It
	 * keeps the same single failed-loader memory. The result replaces the shared method cache.
	 */
	private Method reloadMethod(Object target) {
		ClassLoader classLoader = this.classLoader;
		if (target != null) {
			classLoader = target.getClass().getClassLoader();
			if (classLoader == lastFailedClassLoader) {
				// The lookup already failed for this ClassLoader, do not retry it.
				return null;
			}
		}
		Method m = getMethod(classLoader, symbol);
		lastFailedClassLoader = m == null ? classLoader : EMPTY;
		method = m;
		return m;
	}

}
