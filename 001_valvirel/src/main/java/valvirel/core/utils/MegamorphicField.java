package valvirel.core.utils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Default field access that handle context changes where the target instance will change the ccl identity.
 */
public final class MegamorphicField<V> extends FieldAccess<V> {

	/**
	 * A sentinel distinct from null is needed because null is a real ClassLoader value that can
	 * itself be recorded as failed.
	 */
	private static final Object EMPTY = void.class;

	/**
	 * Holds the loader whose last lookup found nothing. It is reset to EMPTY after any successful
	 * lookup.
	 */
	private Object lastFailedClassLoader = EMPTY;

	/**
	 * Marked initialized at once. The field is resolved per target in checkField and reloadField.
	 */
	public MegamorphicField(String fieldSymbol) {
		super(BuiltInSelfTest.REFLECTION, fieldSymbol);
		initialized = true;
	}

	public MegamorphicField(ClassLoader classLoader, String fieldSymbol) {
		super(classLoader, fieldSymbol);
		initialized = true;
	}

	/**
	 * Returning null keeps the caller's loader out of the lookup.
	 */
	@Override
	ClassLoader getCallerClassLoader(){
		return null; // bypass the caller ClassLoader unwanted value
	}


	@Override
	boolean getBooleanExact(FieldInfo fieldInfo, Object target) {
		// The re-check runs when nothing is cached or a target is given. With a null target
		// (static access), an already cached fieldInfo is used unchecked. Every accessor below
		// uses the same guard.
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getBooleanExact(fieldInfo, target);
	}

	@Override
	byte getByteExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getByteExact(fieldInfo, target);
	}

	@Override
	char getCharExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getCharExact(fieldInfo, target);
	}

	@Override
	short getShortExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getShortExact(fieldInfo, target);
	}

	@Override
	float getFloatExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getFloatExact(fieldInfo, target);
	}

	@Override
	int getIntExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getIntExact(fieldInfo, target);
	}

	@Override
	long getLongExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getLongExact(fieldInfo, target);
	}

	@Override
	double getDoubleExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getDoubleExact(fieldInfo, target);
	}

	@Override
	String getStringExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getStringExact(fieldInfo, target);
	}

	@Override
	Object getExact(FieldInfo fieldInfo, Object target) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		return super.getExact(fieldInfo, target);
	}

	@Override
	void setBooleanExact(FieldAccess.FieldInfo fieldInfo, Object target, boolean value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setBooleanExact(fieldInfo, target, value);
    }

	@Override
	void setByteExact(FieldAccess.FieldInfo fieldInfo, Object target, byte value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setByteExact(fieldInfo, target, value);
    }

	@Override
	void setCharExact(FieldAccess.FieldInfo fieldInfo, Object target, char value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setCharExact(fieldInfo, target, value);
    }

	@Override
	void setShortExact(FieldAccess.FieldInfo fieldInfo, Object target, short value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setShortExact(fieldInfo, target, value);
    }

	@Override
	void setFloatExact(FieldAccess.FieldInfo fieldInfo, Object target, float value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setFloatExact(fieldInfo, target, value);
    }

	@Override
	void setIntExact(FieldAccess.FieldInfo fieldInfo, Object target, int value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setIntExact(fieldInfo, target, value);
    }

	@Override
	void setLongExact(FieldAccess.FieldInfo fieldInfo, Object target, long value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setLongExact(fieldInfo, target, value);
    }

	@Override
	void setDoubleExact(FieldAccess.FieldInfo fieldInfo, Object target, double value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setDoubleExact(fieldInfo, target, value);
    }

	@Override
	void setStringExact(FieldAccess.FieldInfo fieldInfo, Object target, String value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
        super.setStringExact(fieldInfo, target, value);
    }

	@Override
	void setExact(FieldInfo fieldInfo, Object target, V value) {
		if (fieldInfo == null || target != null) { // do not check fieldInfo on null. user should know what he want.
			fieldInfo = checkField(target, fieldInfo);
		}
		super.setExact(fieldInfo, target, value);
	}


	/**
	 * When fieldInfo is non-null, target must be non-null; the guards in the accessors ensure
	 * this. The field is reloaded when its declaring class is not a supertype of the target's
	 * class, for example the same class name defined by another loader.
	 */
	private FieldInfo checkField(Object target, FieldInfo fieldInfo) {
		if (fieldInfo == null || !fieldInfo.field.getDeclaringClass().isAssignableFrom(target.getClass())) {
			// Target type has changed, look the field up again.
			return reloadField(target);
		}
		return fieldInfo;
	}

	/**
	 * A null target looks the field up with the null loader. Only one failed loader is remembered:
	 * repeated targets from it return null without a new lookup, but alternating between two
	 * failing loaders retries each time.
	 */
	private FieldInfo reloadField(Object target) {
		ClassLoader classLoader = null;
		if (target != null) {
			classLoader = target.getClass().getClassLoader();
			if (classLoader == lastFailedClassLoader) {
				// The lookup already failed for this ClassLoader, do not retry it.
				return null;
			}
		}
		FieldInfo fi = getFieldInfo(classLoader);
		lastFailedClassLoader = fi == null ? classLoader : EMPTY;
		// The result replaces the shared cache, so the most recent target's class wins for all
		// later calls.
		fieldInfo = fi;
		return fi;
	}

}
