package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * defines how a method shall be invoked, errors handling not concerned here, only the invocation include NPE
 */
public enum MethodAccessInvokeStrategy {
	/**
	 * Calls Method.invoke directly. A null method throws NullPointerException, which is left to
	 * the caller's error handling.
	 */
	DEFAULT,
	/**
	 * Treats an unresolved method as a null result instead of a failure.
	 */
	RETURN_NULL_IF_METHOD_IS_NULL{
		@Override
		Object invoke(Method method, Object target, Object[] params) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
			if (method == null){
				return null;
			}
			return method.invoke(target, params);
		}
	}
	;

	Object invoke(Method method, Object target, Object[] params) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return method.invoke(target, params);
	}
}
