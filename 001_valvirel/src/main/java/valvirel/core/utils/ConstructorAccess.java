package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Invokes a constructor, identified by a symbol such as "pkg/Example.&lt;init&gt;()V", through reflection.
 */
public final class ConstructorAccess <V> extends TypeAccess
{
	private final Constructor<?> constructor;

	/**
	 * Parses and validates the constructor symbol and looks up the matching declared constructor
	 * in the given ClassLoader.
	 */
	public ConstructorAccess(BuiltInSelfTest bistType, ClassLoader loader, String sig)
	{
		super(bistType, loader, sig);
		// The descriptor is checked only when a self-test is enabled.
		DescriptorVerifier.testMethodDescriptor(bistType, sig);  //check params type
		// Stays null when the class or a matching constructor is not found; isSupported reports
		// this.
		this.constructor= getConstructor(classLoader, sig);
	}

	public ConstructorAccess(BuiltInSelfTest bistType, String sig)
	{
		this(bistType, getCallerClass().getClassLoader(), sig);
	}

	public ConstructorAccess(String sig)
	{
		this(BuiltInSelfTest.REFLECTION, sig);
	}

	private Constructor<?> getConstructor(ClassLoader cl, String sig)
	{
		Class<?> clazz=getClass(cl, getClassNameFromSymbol(sig));
		if(clazz==null) return null;
		// A method name other than <init> is reported through the self-test.
		if(!"<init>".equals(getMethodNameFromSymbol(sig)))
			bistType.fail("Invalid constructor symbol '" + sig + "'");
		String mdesc= getMethodDescriptorFromSymbol(sig);
		try {
			for(Constructor<?> constructor : clazz.getDeclaredConstructors()) {
				// Matches by descriptor, e.g. (Ljava/lang/String;I)V for (String,int);
				// setAccessible also opens private constructors.
				if(Type.getConstructorDescriptor(constructor).equals(mdesc)) {
					constructor.setAccessible(true);
					return constructor;
				}
			}
		} catch(Exception failed) {
			throw bistType.failWithThrow(failed);
		}
		return null;
	}

	/**
	 * Returns the declaring class of the constructor, or null if it was not found.
	 */
	public final Class<?> getDeclaringClass()
	{
	    return constructor==null ? null : constructor.getDeclaringClass();
	}

	@Override
	public boolean isSupported()
	{
		return constructor!=null;
	}

	/**
	 * Creates a new instance with the given constructor arguments.
	 */
	public V newInstance(Object... params)
	{
		// failAccess always throws, so a null constructor is never invoked.
		if(constructor==null) failAccess(null, params);
		try {
			return (V)this.constructor.newInstance(params);
		}catch(InvocationTargetException e){
		    // An exception from the constructor body is rethrown unwrapped.
		    throw UnsafeUtils.throwException(e.getTargetException());
		}catch(Exception cause){
			throw failAccess(cause, params);
		} catch (ExceptionInInitializerError error) {
			// A static-initializer failure is rethrown as its cause.
			throw UnsafeUtils.throwException( error.getCause() );
		}
	}

	private UnsupportedOperationException failAccess(Exception cause, Object[] params)
	{
		String message=failureMessage(constructor, params);
		// Reported to the self-test only when it is enabled; UnsupportedOperationException is
		// thrown either way unless fail throws first.
		if(bistType.isEnabled()) bistType.fail(cause, message);
		throw new UnsupportedOperationException(message);
	}

	static String failureMessage(Constructor<?> constructor, Object[] params)
	{
		return "ConstructorAccess failure accessing constructor '" + constructor + "' with param types '" +
				Arrays.toString(params) + "'";
	}
}
