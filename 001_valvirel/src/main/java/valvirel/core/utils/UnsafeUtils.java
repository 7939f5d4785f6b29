/*
 * Static helpers that wrap the JDK's internal Unsafe so the rest of the program can look up field
 * offsets, read and write primitives and references at object offsets or raw addresses,
 * compare-and-set, allocate objects without constructors and define classes. Class initialization
 * reads both the internal and the sun.misc Unsafe singletons reflectively; any failure there
 * becomes an InternalError, so the class cannot be used at all. Reference accessors and the array
 * offset queries are resolved once at initialization, by name and return type, so one build can
 * call whichever variant the running JDK declares.
 */
package valvirel.core.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

import valvirel.core.logging.BuiltInSelfTest;

@SuppressWarnings("all")
public class UnsafeUtils {

	/**
	 * Sentinel returned by getFieldOffset when a field cannot be resolved; callers compare against
	 * this rather than testing for a negative value.
	 */
	public static final long INVALID_FIELD_OFFSET = Long.MIN_VALUE;

	/**
	 * Only handed out by the deprecated getUnsafe; every other method here goes through
	 * UNSAFE_NEW.
	 */
	private static final sun.misc.Unsafe UNSAFE;
	private static final Unsafe UNSAFE_NEW;

	static
	{
		try
		{
			// Reads the private static singleton field; the null checks below turn a missing
			// instance into an immediate failure instead of a NullPointerException on first use.
			UNSAFE_NEW = (Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(Unsafe.class, "theUnsafe")
				.get(null);

			if(UNSAFE_NEW == null)
				throw new UnsupportedOperationException("Unsafe API is null");

			UNSAFE = (sun.misc.Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(sun.misc.Unsafe.class, "theUnsafe")
				.get(null);

			if(UNSAFE == null)
				throw new UnsupportedOperationException("sun.misc.Unsafe API is null");
		}
		catch(Throwable e)
		{
			// Wrapping every Throwable, cause included, makes class initialization fail outright,
			// so later references to this class fail rather than run with a half-set state.
			InternalError error = new InternalError("Unsafe API error");
			error.initCause(e);
			throw error;
		}
	}

	@Deprecated
	public static sun.misc.Unsafe getUnsafe()
	{
		return UNSAFE;
	}

	public static void ensureClassInitialized(Class clazz)
	{
		UNSAFE_NEW.ensureClassInitialized(clazz);
	}

	/**
	 * Only direct member classes from getDeclaredClasses are initialized, not classes nested more
	 * deeply; the outer class is initialized first.
	 */
	public static void ensureClassesInitialized(Class clazz)
	{
		UNSAFE_NEW.ensureClassInitialized(clazz);

		for(Class declaredClass : clazz.getDeclaredClasses())
			UNSAFE_NEW.ensureClassInitialized(declaredClass);
	}

	public static long getFieldOffsetOrFail(Class clazz, String field)
	{
		long offset = getFieldOffset(clazz, field);
		if(offset != Long.MIN_VALUE)
			return offset;

		String error = "Invalid field '" + field + "' in class '" + clazz.getName() + "'";
		// The message goes to BuiltInSelfTest.ENVIRONMENT before the throw, which is reached
		// whenever that call returns.
		BuiltInSelfTest.ENVIRONMENT.failIfEnabled(error);

		throw new UnsupportedOperationException(error);
	}

	/**
	 * @return INVALID_FIELD_OFFSET when the field is not found
	 */
	public static long getFieldOffset(Class clazz, String field)
	{
		return getFieldOffset(clazz, field, null);
	}

	/**
	 * @return INVALID_FIELD_OFFSET when the field is not found
	 * or when the fieldType doesn't match the field type
	 */
	public static long getFieldOffset(Class clazz, String field, Class fieldType)
	{
		// The type check is exact equality, so asking for long.class on an int field, or for a
		// supertype of the declared type, yields INVALID_FIELD_OFFSET.
		Field f = ReflectionUtils.getDeclaringField(clazz, field);

		if(f == null || ((fieldType != null) && !f.getType().equals(fieldType)))
			return INVALID_FIELD_OFFSET;

		// Static offsets are only meaningful together with the base object from staticFieldBase;
		// instance offsets are used with the owning object as base.
		if(Modifier.isStatic(f.getModifiers()))
			return UNSAFE_NEW.staticFieldOffset(f);
		else
			return UNSAFE_NEW.objectFieldOffset(f);
	}

	/**
	 * Unsafe.throwException rethrows any Throwable, checked ones included, without declaring it,
	 * so the next line is not reached in normal flow; the RuntimeException return type lets
	 * callers write "throw UnsafeUtils.throwException(e)" to end a branch.
	 */
	public static RuntimeException throwException(Throwable throwable)
	{
		UNSAFE_NEW.throwException(throwable);
		throw new RuntimeException(throwable);
	}

	public static Object allocateInstance(Class clazz)
	{
		try
		{
			// Allocates the object without running any constructor, so every field holds its
			// default value until set; an InstantiationException becomes an InternalError, and
			// callers that need the checked exception use allocateInstanceThrowsException.
			return UNSAFE_NEW.allocateInstance(clazz);
		}
		catch (InstantiationException e)
		{
			throw new InternalError("Allocation error");
		}
	}

	public static Object allocateInstanceThrowsException(Class clazz) throws InstantiationException
	{
		return UNSAFE_NEW.allocateInstance(clazz);
	}

	public static Object staticFieldBase(Field f)
	{
		return UNSAFE_NEW.staticFieldBase(f);
	}

	/**
	 * Atomic: writes x and returns true only when the int at offset still equals expected,
	 * otherwise leaves it unchanged and returns false.
	 */
	public static boolean compareAndSwapInt(Object o, long offset, int expected, int x)
	{
		return UNSAFE_NEW.compareAndSetInt(o, offset, expected, x);
	}

	/**
	 * Resolved during class initialization by trying each name in order; if neither exists,
	 * initialization fails with InternalError.
	 */
	private static final MethodHandle COMPARE_AND_SWAP_OBJECT_MH =
		findMethodHandle(Unsafe.class,
			new String[] {"compareAndSetObject", "compareAndSetReference"},
			Object.class, long.class, Object.class, Object.class);

	public static boolean compareAndSwapObject(Object target, long offset, Object expected, Object x)
	{
		try
		{
			// invokeExact needs the exact call-site type (Unsafe, Object, long, Object, Object)
			// returning boolean, hence the static type of UNSAFE_NEW and the boolean cast.
			return (boolean) COMPARE_AND_SWAP_OBJECT_MH.invokeExact(UNSAFE_NEW, target, offset, expected, x);
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The int-offset overloads widen the offset to long and otherwise behave like the long-offset
	 * ones further down.
	 */
	public static int getInt(Object o, int offset)
	{
		return UNSAFE_NEW.getInt(o, offset);
	}

	public static void putInt(Object o, int offset, int x)
	{
		UNSAFE_NEW.putInt(o, offset, x);
	}

	public static Object getObject(Object target, int offset)
	{
		try
		{
			// The explicit long cast and Object cast are required because invokeExact matches the
			// handle's type exactly and would not widen an int.
			return (Object)GET_OBJECT_MH.invokeExact(UNSAFE_NEW, target, (long) offset);
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void putObject(Object target, int offset, Object x)
	{
		try
		{
			PUT_OBJECT_MH.invokeExact(UNSAFE_NEW, target, (long) offset, x);
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean getBoolean(Object o, int offset)
	{
		return UNSAFE_NEW.getBoolean(o, offset);
	}

	public static void putBoolean(Object o, int offset, boolean x)
	{
		UNSAFE_NEW.putBoolean(o, offset, x);
	}

	public static byte getByte(Object o, int offset)
	{
		return UNSAFE_NEW.getByte(o, offset);
	}

	public static void putByte(Object o, int offset, byte x)
	{
		UNSAFE_NEW.putByte(o, offset, x);
	}

	public static short getShort(Object o, int offset)
	{
		return UNSAFE_NEW.getShort(o, offset);
	}

	public static void putShort(Object o, int offset, short x)
	{
		UNSAFE_NEW.putShort(o, offset, x);
	}

	public static char getChar(Object o, int offset)
	{
		return UNSAFE_NEW.getChar(o, offset);
	}

	public static void putChar(Object o, int offset, char x)
	{
		UNSAFE_NEW.putChar(o, offset, x);
	}

	public static long getLong(Object o, int offset)
	{
		return UNSAFE_NEW.getLong(o, offset);
	}

	public static void putLong(Object o, int offset, long x)
	{
		UNSAFE_NEW.putLong(o, offset, x);
	}

	public static float getFloat(Object o, int offset)
	{
		return UNSAFE_NEW.getFloat(o, offset);
	}

	public static void putFloat(Object o, int offset, float x)
	{
		UNSAFE_NEW.putFloat(o, offset, x);
	}

	public static double getDouble(Object o, int offset)
	{
		return UNSAFE_NEW.getDouble(o, offset);
	}

	public static void putDouble(Object o, int offset, double x)
	{
		UNSAFE_NEW.putDouble(o, offset, x);
	}

	/**
	 * A null base makes offset an absolute native address, so this fills bytes bytes starting at
	 * that address with value.
	 */
	public static void setMemory(long offset, long bytes, byte value)
	{
		UNSAFE_NEW.setMemory(null, offset, bytes, value);
	}

	public static int getInt(Object o, long offset)
	{
		return UNSAFE_NEW.getInt(o, offset);
	}

	public static void putInt(Object o, long offset, int x)
	{
		UNSAFE_NEW.putInt(o, offset, x);
	}

	/**
	 * Declared below the int-offset getObject that uses it; that is fine because static fields are
	 * set, in textual order, before any method here can be called from outside.
	 */
	private static final MethodHandle GET_OBJECT_MH =
		findMethodHandle(Unsafe.class,
			new String[] {"getObject", "getReference"},
			Object.class, long.class);

	public static Object getObject(Object target, long offset)
	{
		try
		{
			return (Object)GET_OBJECT_MH.invokeExact(UNSAFE_NEW, target, offset);
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	private static final MethodHandle PUT_OBJECT_MH =
		findMethodHandle(Unsafe.class,
			new String[] {"putObject", "putReference"},
			Object.class, long.class, Object.class);

	public static void putObject(Object target, long offset, Object x)
	{
		try
		{
			PUT_OBJECT_MH.invokeExact(UNSAFE_NEW, target, offset, x);
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}


	public static boolean getBoolean(Object o, long offset)
	{
		return UNSAFE_NEW.getBoolean(o, offset);
	}

	public static void putBoolean(Object o, long offset, boolean x) { UNSAFE_NEW.putBoolean(o, offset, x); }

	public static byte getByte(Object o, long offset)
	{
		return UNSAFE_NEW.getByte(o, offset);
	}

	public static void putByte(Object o, long offset, byte x)
	{
		UNSAFE_NEW.putByte(o, offset, x);
	}

	public static short getShort(Object o, long offset)
	{
		return UNSAFE_NEW.getShort(o, offset);
	}

	public static void putShort(Object o, long offset, short x)
	{
		UNSAFE_NEW.putShort(o, offset, x);
	}

	public static char getChar(Object o, long offset)
	{
		return UNSAFE_NEW.getChar(o, offset);
	}

	public static void putChar(Object o, long offset, char x)
	{
		UNSAFE_NEW.putChar(o, offset, x);
	}

	public static long getLong(Object o, long offset)
	{
		return UNSAFE_NEW.getLong(o, offset);
	}

	public static void putLong(Object o, long offset, long x)
	{
		UNSAFE_NEW.putLong(o, offset, x);
	}

	public static float getFloat(Object o, long offset)
	{
		return UNSAFE_NEW.getFloat(o, offset);
	}

	public static void putFloat(Object o, long offset, float x)
	{
		UNSAFE_NEW.putFloat(o, offset, x);
	}

	public static double getDouble(Object o, long offset)
	{
		return UNSAFE_NEW.getDouble(o, offset);
	}

	public static void putDouble(Object o, long offset, double x)
	{
		UNSAFE_NEW.putDouble(o, offset, x);
	}

	/**
	 * Address-only accessors take no base object; address must point to native memory the caller
	 * has allocated and still owns.
	 */
	public static byte getByte(long address)
	{
		return UNSAFE_NEW.getByte(address);
	}

	public static void putByte(long address, byte x)
	{
		UNSAFE_NEW.putByte(address, x);
	}

	public static short getShort(long address)
	{
		return UNSAFE_NEW.getShort(address);
	}

	public static void putShort(long address, short x)
	{
		UNSAFE_NEW.putShort(address, x);
	}

	public static char getChar(long address)
	{
		return UNSAFE_NEW.getChar(address);
	}

	public static void putChar(long address, char x)
	{
		UNSAFE_NEW.putChar(address, x);
	}

	public static int getInt(long address)
	{
		return UNSAFE_NEW.getInt(address);
	}

	public static void putInt(long address, int x)
	{
		UNSAFE_NEW.putInt(address, x);
	}

	public static long getLong(long address)
	{
		return UNSAFE_NEW.getLong(address);
	}

	public static void putLong(long address, long x)
	{
		UNSAFE_NEW.putLong(address, x);
	}

	public static float getFloat(long address)
	{
		return UNSAFE_NEW.getFloat(address);
	}

	public static void putFloat(long address, float x)
	{
		UNSAFE_NEW.putFloat(address, x);
	}

	public static double getDouble(long address)
	{
		return UNSAFE_NEW.getDouble(address);
	}

	public static void putDouble(long address, double x)
	{
		UNSAFE_NEW.putDouble(address, x);
	}

	/**
	 * Reads a native pointer whose width is addressSize() bytes and returns it widened to long.
	 */
	public static long getAddress(long address)
	{
		return UNSAFE_NEW.getAddress(address);
	}

	public static void putAddress(long address, long x)
	{
		UNSAFE_NEW.putAddress(address, x);
	}

	public static long staticFieldOffset(Field field)
	{
		return UNSAFE_NEW.staticFieldOffset(field);
	}

	public static long objectFieldOffset(Field field)
	{
		return UNSAFE_NEW.objectFieldOffset(field);
	}

	/**
	 * True while the class still needs initialization, which lets callers skip
	 * ensureClassInitialized.
	 */
	public static boolean shouldBeInitialized(Class<?> c)
	{
		return UNSAFE_NEW.shouldBeInitialized(c);
	}

	private static final Method ARRAY_BASE_OFFSET_METHOD;
	private static final Method ARRAY_INDEX_SCALE_METHOD;
	private static final boolean BASE_OFFSET_RETURNS_LONG;
	private static final boolean INDEX_SCALE_RETURNS_LONG;

	static
	{
		try
		{
			// the return type of these methods is checked so that both int and long variants can be called
			ARRAY_BASE_OFFSET_METHOD = ReflectionUtils.getDeclaredMethodUnsafe(Unsafe.class, "arrayBaseOffset", Class.class);
			ARRAY_INDEX_SCALE_METHOD = ReflectionUtils.getDeclaredMethodUnsafe(Unsafe.class, "arrayIndexScale", Class.class);
			// Recorded once so each later call only checks a boolean before choosing how to unbox
			// the reflective result.
			BASE_OFFSET_RETURNS_LONG = (ARRAY_BASE_OFFSET_METHOD.getReturnType() == long.class);
			INDEX_SCALE_RETURNS_LONG = (ARRAY_INDEX_SCALE_METHOD.getReturnType() == long.class);
		}
		catch(NoSuchMethodException e)
		{
			// Only a missing method is caught here; like the first static block, this makes class
			// initialization fail.
			throw new InternalError("Unsafe array offset methods not found");
		}
	}

	/**
	 * The result is narrowed to int; with the scale below, an element's offset is base + index *
	 * scale, for example base + 12 for index 3 when the scale is 4.
	 */
	public static int arrayBaseOffset(Class c)
	{
		if(BASE_OFFSET_RETURNS_LONG)
		{
			return (int) ReflectionUtils.invokeLong(ARRAY_BASE_OFFSET_METHOD, UNSAFE_NEW, c);
		}
		return ReflectionUtils.invokeInt(ARRAY_BASE_OFFSET_METHOD, UNSAFE_NEW, c);
	}

	public static int arrayIndexScale(Class c)
	{
		if(INDEX_SCALE_RETURNS_LONG)
		{
			return (int) ReflectionUtils.invokeLong(ARRAY_INDEX_SCALE_METHOD, UNSAFE_NEW, c);
		}
		return ReflectionUtils.invokeInt(ARRAY_INDEX_SCALE_METHOD, UNSAFE_NEW, c);
	}

	public static int addressSize()
	{
		return UNSAFE_NEW.addressSize();
	}

	public static Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain)
	{
		return UNSAFE_NEW.defineClass(name, b, off, len, loader, protectionDomain);
	}

	/**
	 * Stores with volatile semantics, so the write is visible to threads that read the same
	 * location with a volatile read.
	 */
	public static void putIntVolatile(Object o, long offset, int x)
	{
		UNSAFE_NEW.putIntVolatile(o, offset, x);
	}

	/**
	 * Returns null for a missing method so findMethodHandle can try the next name, while an access
	 * failure is rethrown wrapped.
	 */
	private static MethodHandle getMethodHandle(Class<?> clazz, String methodName, Class<?>... parameterTypes)
	{
		try
		{
			Method method = ReflectionUtils.getDeclaredMethodUnsafe(clazz, methodName, parameterTypes);
			return MethodHandles.lookup().unreflect(method);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(NoSuchMethodException e)
		{
			return null;
		}
	}

	// returns a handle for the first of the given method names that exists
	private static MethodHandle findMethodHandle(Class<?> clazz, String[] methodNames, Class<?>...parameterTypes)
	{
		for(String methodName : methodNames)
		{
			MethodHandle methodHandle = getMethodHandle(clazz, methodName, parameterTypes);
			if(methodHandle != null)
				return methodHandle;
		}

		// Reached only when no name matched; since callers run during static initialization, this
		// fails loading of the class.
		throw new InternalError("MethodHandle for methods " + String.join("/", methodNames) + " not found");
	}
}
