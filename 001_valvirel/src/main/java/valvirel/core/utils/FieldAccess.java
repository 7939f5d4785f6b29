package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * A lightweight Field accessor class.
 * It offers convenient methods for typed field get/set (e.g. {@link #getByte(Object)}),
 * with extra utility methods to restrict use to supported fields (e.g. {@link #getByteOrDefault}).
 * If an object is needed for a value, an equivalent method ending in Object (e.g. {@link #getObject(Object)})
 * will wrap values of primitive types in objects.
 */
public class FieldAccess<V> extends TypeAccess {

    /**
     * Set after the first lookup whether or not it found the field, so a failed lookup is never
     * retried and fieldInfo stays null for the life of this instance.
     */
    protected boolean initialized;
    /**
     * Null when the class or field could not be found; the plain getters and setters then end in a
     * failure rather than returning a value.
     */
    protected FieldInfo fieldInfo;


    /** Field information holder. */
    static final class FieldInfo {

        /**
         * Resolved once per instance by getFieldInfo; the offset and base below are derived from
         * this field in the constructor.
         */
        Field field;
        /**
         * Long.MIN_VALUE marks an offset not yet computed; the constructor always replaces it with
         * a static or an instance offset.
         */
        long fieldOffset = Long.MIN_VALUE;
        /**
         * Non-null only for static fields, where it replaces the caller's target in every
         * offset-based read and write.
         */
        Object staticFieldBase;


        FieldInfo(Field field) {
            this.field = field;
            // Offsets are computed eagerly, so the fast paths never meet an uncomputed offset.
            initUnsafeFieldAccess(this);
        }

    }


    /**
     * Constructs an instance corresponding to the given symbol with provided class loader.
     *
     * @param symbol       the field symbol
     * @param classLoader  the class loader that may load the field containing class
     */
    FieldAccess(ClassLoader classLoader, String symbol) {
        // Uses the REFLECTION failure strategy; note the argument order differs from the public
        // three-argument constructor.
        this(BuiltInSelfTest.REFLECTION, classLoader, symbol);
    }

    /**
     * Constructs an instance corresponding to the given symbol with system class loader.
     *
     * @param symbol  the field symbol
     */
    public FieldAccess(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        // Only the symbol is checked here; the class and field are resolved lazily on first
        // access, so a missing field is not reported at construction.
        DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, symbol);
    }

    /**
     * Constructs an instance corresponding to the given symbol with provided class loader.
     *
     * @param bistType     the failure processing strategy
     * @param classLoader  the class loader that can load the field containing class
     * @param symbol       the field symbol
     */
    public FieldAccess(BuiltInSelfTest bistType, ClassLoader classLoader, String symbol) {
        super(bistType, classLoader, symbol);
        // Same split as the other constructors: syntax checked now, lookup deferred to initAccess.
        DescriptorVerifier.testFieldDescriptor(bistType, symbol);
    }

    /**
     * Constructs an instance corresponding to the given symbol with system class loader.
     *
     * @param bistType  the failure processing strategy
     * @param symbol    the field symbol
     */
    public FieldAccess(BuiltInSelfTest bistType, String symbol) {
        super(bistType, symbol);
        DescriptorVerifier.testFieldDescriptor(bistType, symbol);
    }


    /**
     * Resolves the field at most once; callers also test initialized first, and the inner check
     * keeps repeated calls harmless.
     */
    private void initAccess() {
        if (!initialized) {
            fieldInfo = getFieldInfo(classLoader);
            // setAccessible(true) was already attempted in getFieldInfo; this reports, through the
            // configured strategy, a field that is still not accessible.
            if (fieldInfo != null && !fieldInfo.field.isAccessible()) {
                bistType.failIfEnabled("Field must be accessible");
            }
            // Reached even when fieldInfo is null, which caches the unsupported result.
            initialized = true;
        }
    }

    /**
     * Returns null when the class cannot be loaded or declares no field of that name;
     * getDeclaredField does not find inherited fields. Any other failure is rethrown through the
     * REFLECTION strategy.
     */
    FieldInfo getFieldInfo(ClassLoader classLoader) {
        Class<?> fieldClass = getClass(
                classLoader,
                getClassNameFromSymbol(symbol));
        if (fieldClass == null) {
            return null;
        }
        try {
            Field field = fieldClass.getDeclaredField(getFieldNameFromSymbol(symbol));
            field.setAccessible(true);
            // explicit initialization of the declaring class
            UnsafeUtils.ensureClassInitialized(field.getDeclaringClass());
            // Initialization has to come before the offsets are computed and used, because reads
            // by raw offset do not run static initializers and could otherwise see default values.
            return new FieldInfo(field);
        }
        catch (NoSuchFieldException ignore) {
            return null;
        }
        catch (Exception e) {
            throw BuiltInSelfTest.REFLECTION.failWithThrow(e);
        }
    }


    /**
     * For static fields the caller's target, null or not, is ignored and the static base object is
     * used instead.
     */
    private static Object getUnsafeTarget(FieldInfo info, Object target) {
        return info.staticFieldBase != null ? info.staticFieldBase : target;
    }

    /**
     * Static fields need both an offset and a base object; instance fields need only the offset,
     * applied to the caller's target.
     */
    private static void initUnsafeFieldAccess(FieldInfo fieldInfo) {
        Field field = fieldInfo.field;
        if (Modifier.isStatic(field.getModifiers())) {
            fieldInfo.fieldOffset = UnsafeUtils.staticFieldOffset(field);
            fieldInfo.staticFieldBase = UnsafeUtils.staticFieldBase(field);
        }
        else {
            fieldInfo.fieldOffset = UnsafeUtils.objectFieldOffset(field);
        }
    }


    /**
     * Returns the declaring class of the field, or null if field is not found.
     *
     * @return the field declaring class, or null if unsupported
     */
    public final Class<?> getDeclaringClass() {
        if (!initialized) {
            initAccess();
        }
        // Null when the field was not found.
        return fieldInfo != null ? fieldInfo.field.getDeclaringClass() : null;
    }


    /*
     * Field access
     */

    /**
     * Returns whether the field is found.
     *
     * @return the supported
     */
    @Override
    public boolean isSupported() {
        if (!initialized) {
            initAccess();
        }
        // Also false when the declaring class could not be loaded.
        return fieldInfo != null;
    }

    /**
     * Returns whether the target instance is an instance of the field declaringClass.
     * Static fields require the exact declaring class; a null target returns false.
     *
     * @param object the target instance. Can be null
     * @return the boolean
     */
    public final boolean isInstanceOf(Object object) {
        if (!initialized) {
            initAccess();
        }
        return isInstanceOfExact(fieldInfo, object);
    }

    /**
     * A static field matches only an object whose runtime class is exactly the declaring class, so
     * a subclass instance returns false; an instance field matches any subclass.
     */
    boolean isInstanceOfExact(FieldInfo fieldInfo, Object object) {
        if (object == null || fieldInfo == null) {
            return false;
        }
        Field field = fieldInfo.field;
        Class<?> declaringClass = field.getDeclaringClass();
        Class<?> objectClass = object.getClass();
        if (Modifier.isStatic(field.getModifiers())) {
            return declaringClass == objectClass;
        }
        else {
            return declaringClass.isAssignableFrom(objectClass);
        }
    }


    /**
     * Gets a boolean from an instance field.
     * If target is null, gets a boolean static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the boolean value
     */
    public final boolean getBoolean(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getBooleanExact(fieldInfo, object);
    }

    /**
     * The fast path reads the raw value by offset; anything it rejects (a wrapper field, a
     * mismatched target kind, an unsupported field) falls back to reflection.
     */
    boolean getBooleanExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, boolean.class)) {
            return UnsafeUtils.getBoolean(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getBooleanBoxed(fieldInfo, object);
    }

    /**
     * The boxed path requires the exact wrapper type: a Boolean or Object field holding a Boolean
     * is accepted, and a field holding null fails here instead of throwing NullPointerException on
     * unboxing.
     */
    private boolean getBooleanBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Boolean)) {
            // failForType always throws, so the cast below only ever sees a Boolean.
            failForType(valueObject, boolean.class);
        }
        return (Boolean) valueObject;
    }

    /**
     * Gets a boolean from an instance field, or default if field is not supported.
     * If target is null, gets a boolean static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the boolean value
     */
    public final boolean getBooleanOrDefault(boolean defaultValue, Object object) {
        // The default covers only a missing field; a found field of another type still throws.
        if (isSupported()) {
            return getBoolean(object);
        }
        return defaultValue;
    }


    /**
     * Gets a byte from an instance field.
     * If target is null, gets a byte static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the byte value
     */
    public final byte getByte(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getByteExact(fieldInfo, object);
    }

    byte getByteExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, byte.class)) {
            return UnsafeUtils.getByte(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getByteBoxed(fieldInfo, object);
    }

    /**
     * Exact wrapper only: reading a short field holding 1 with getByte still fails, since
     * Field.get returns a Short.
     */
    private byte getByteBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Byte)) {
            failForType(valueObject, byte.class);
        }
        return (Byte) valueObject;
    }

    /**
     * Gets a byte from an instance field, or default if field is not supported.
     * If target is null, gets a byte static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the byte value
     */
    public final byte getByteOrDefault(byte defaultValue, Object object) {
        if (isSupported()) {
            return getByte(object);
        }
        return defaultValue;
    }


    /**
     * Gets a short from an instance field.
     * If target is null, gets a short static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the short value
     */
    public final short getShort(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getShortExact(fieldInfo, object);
    }

    short getShortExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, short.class)) {
            return UnsafeUtils.getShort(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getShortBoxed(fieldInfo, object);
    }

    private short getShortBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Short)) {
            failForType(valueObject, short.class);
        }
        return (Short) valueObject;
    }

    /**
     * Gets a short from an instance field, or default if field is not supported.
     * If target is null, gets a short static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the short value
     */
    public final short getShortOrDefault(short defaultValue, Object object) {
        if (isSupported()) {
            return getShort(object);
        }
        return defaultValue;
    }


    /**
     * Gets a char from an instance field.
     * If target is null, gets a char static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the char value
     */
    public final char getChar(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getCharExact(fieldInfo, object);
    }

    char getCharExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, char.class)) {
            return UnsafeUtils.getChar(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getCharBoxed(fieldInfo, object);
    }

    private char getCharBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Character)) {
            failForType(valueObject, char.class);
        }
        return (Character) valueObject;
    }

    /**
     * Gets a char from an instance field, or default if field is not supported.
     * If target is null, gets a char static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the char value
     */
    public final char getCharOrDefault(char defaultValue, Object object) {
        if (isSupported()) {
            return getChar(object);
        }
        return defaultValue;
    }


    /**
     * Gets a float from an instance field.
     * If target is null, gets a float static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the float value
     */
    public final float getFloat(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getFloatExact(fieldInfo, object);
    }

    float getFloatExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, float.class)) {
            return UnsafeUtils.getFloat(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getFloatBoxed(fieldInfo, object);
    }

    private float getFloatBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Float)) {
            failForType(valueObject, float.class);
        }
        return (Float) valueObject;
    }

    /**
     * Gets a float from an instance field, or default if field is not supported.
     * If target is null, gets a float static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the float value
     */
    public final float getFloatOrDefault(float defaultValue, Object object) {
        if (isSupported()) {
            return getFloat(object);
        }
        return defaultValue;
    }


    /**
     * Gets an int from an instance field.
     * If target is null, gets an int static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the int value
     */
    public final int getInt(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getIntExact(fieldInfo, object);
    }

    int getIntExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, int.class)) {
            return UnsafeUtils.getInt(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getIntBoxed(fieldInfo, object);
    }

    private int getIntBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Integer)) {
            failForType(valueObject, int.class);
        }
        return (Integer) valueObject;
    }

    /**
     * Gets an int from an instance field, or default if field is not supported.
     * If target is null, gets an int static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the int value
     */
    public final int getIntOrDefault(int defaultValue, Object object) {
        if (isSupported()) {
            return getInt(object);
        }
        return defaultValue;
    }


    /**
     * Gets a double from an instance field.
     * If target is null, gets a double static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the double value
     */
    public final double getDouble(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getDoubleExact(fieldInfo, object);
    }

    double getDoubleExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, double.class)) {
            return UnsafeUtils.getDouble(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getDoubleBoxed(fieldInfo, object);
    }

    private double getDoubleBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Double)) {
            failForType(valueObject, double.class);
        }
        return (Double) valueObject;
    }

    /**
     * Gets a double from an instance field, or default if field is not supported.
     * If target is null, gets a double static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the double value
     */
    public final double getDoubleOrDefault(double defaultValue, Object object) {
        if (isSupported()) {
            return getDouble(object);
        }
        return defaultValue;
    }


    /**
     * Gets a long from an instance field.
     * If target is null, gets a long static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the long value
     */
    public final long getLong(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getLongExact(fieldInfo, object);
    }

    /**
     * No widening: getLong on an int field skips the fast path because the types differ, Field.get
     * returns an Integer, and getLongBoxed throws instead of returning the value as a long.
     */
    long getLongExact(FieldInfo fieldInfo, Object object) {
        if (checkForPrimitiveAccess(fieldInfo, object, long.class)) {
            return UnsafeUtils.getLong(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset);
        }
        return getLongBoxed(fieldInfo, object);
    }

    private long getLongBoxed(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (!(valueObject instanceof Long)) {
            failForType(valueObject, long.class);
        }
        return (Long) valueObject;
    }

    /**
     * Gets a long from an instance field, or default if field is not supported.
     * If target is null, gets a long static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the long value
     */
    public final long getLongOrDefault(long defaultValue, Object object) {
        if (isSupported()) {
            return getLong(object);
        }
        return defaultValue;
    }


    /**
     * Gets an String from an instance field.
     * If target is null, gets an String static field.
     * If Field is not supported, throws.
     *
     * @param object  the target instance
     * @return the String value
     */
    public final String getString(Object object) {
        if (!initialized) {
            initAccess();
        }
        return getStringExact(fieldInfo, object);
    }

    /**
     * A null value is returned as null; only a non-String value fails.
     */
    String getStringExact(FieldInfo fieldInfo, Object object) {
        Object valueObject = getExact(fieldInfo, object);
        if (valueObject != null && !(valueObject instanceof String)) {
            failForType(valueObject, String.class);
        }
        return (String) valueObject;
    }

    /**
     * Gets an String from an instance field, or default if field is not supported.
     * If target is null, gets an String static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the String value
     */
    public final String getStringOrDefault(String defaultValue, Object object) {
        if (isSupported()) {
            return getString(object);
        }
        return defaultValue;
    }


    /**
     * Gets an object from an instance field, or default if field is not supported.
     * If target is null, gets an object static field.
     *
     * @param defaultValue  the default value
     * @param object        the target instance
     * @return the object value
     */
    public final V getObjectOrDefault(V defaultValue, Object object) {
        if (isSupported()) {
            return getObject(object);
        }
        return defaultValue;
    }


    /**
     * Gets an object from an instance field, or null if field is not supported.
     * If target is null, gets an object static field.
     *
     * @param object    the target instance
     * @return the object value, or null if field is unsupported
     */
    public final Object getObjectOrNull(Object object) {
        if (isSupported()) {
            return getObject(object);
        }
        // Null is also the result for a supported field holding null, so callers cannot tell the
        // two apart.
        return null;
    }


    /**
     * Gets an int value from an instance field, or zero if field is not supported.
     * If target is null, gets an int value static field.
     * If field is an int, returns the value.
     * If field is a object extending Number, returns the Number.intValue().
     *
     * @param object    the target instance
     * @return the int value, or zero if field is unsupported
     */
    public final int getIntOrZero(Object object) {
        if (isSupported()) {
            Object valueObject = getObject(object);
            // A null field value also fails, since null is not an instance of Number.
            if (!(valueObject instanceof Number)) {
                failForType(valueObject, Number.class);
            }
            // Any Number is narrowed with intValue, unlike getInt: a long field holding
            // 5000000000L yields 705032704 (5000000000 minus 2^32).
            return ((Number) valueObject).intValue();
        }
        return 0;
    }


    /**
     * Gets an int value from an instance field, or minus 1 if field is not supported.
     * If target is null, gets an int value static field.
     * If field is an int, returns the value.
     * If field is a object extending Number, returns the Number.intValue().
     *
     * @param object    the target instance
     * @return the int value, or -1 if field is unsupported
     */
    public final int getIntOrMinusOne(Object object) {
        if (isSupported()) {
            Object valueObject = getObject(object);
            if (!(valueObject instanceof Number)) {
                failForType(valueObject, Number.class);
            }
            return ((Number) valueObject).intValue();
        }
        // A supported field holding -1 returns the same value, so -1 alone does not mean
        // unsupported.
        return -1;
    }


    /**
     * Gets a Boolean value from an instance field, or true if field is not supported.
     * If target is null, gets a boolean value static field.
     * If field is a Boolean, returns the value.
     *
     * @param object    the target instance
     * @return the boolean value, or true if field is unsupported
     */
    public final boolean getBooleanOrTrue(Object object) {
        if (isSupported()) {
            return getBoolean(object);
        }
        // True is returned only for a missing field; a found non-boolean field still throws.
        return true;
    }


    /**
     * Gets a Boolean value from an instance field, or false if field is not supported.
     * If target is null, gets a boolean value static field.
     * If field is a Boolean, returns the value.
     *
     * @param object    the target instance
     * @return the boolean value, or false if field is unsupported
     */
    public final boolean getBooleanOrFalse(Object object) {
        if (isSupported()) {
            return getBoolean(object);
        }
        return false;
    }


    /**
     * Sets a boolean.
     * If target is null, sets a boolean static field.
     * If Field is not supported, throws.
     *
     * @param value    the boolean value to set
     * @param object   the target instance
     */
    public final void setBoolean(Object object, boolean value) {
        if (!initialized) {
            initAccess();
        }
        setBooleanExact(fieldInfo, object, value);
    }

    void setBooleanExact(FieldInfo fieldInfo, Object object, boolean value) {
        if (checkForPrimitiveAccess(fieldInfo, object, boolean.class)) {
            UnsafeUtils.putBoolean(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            // Fallback for wrapper and reference fields: a Boolean or Object field accepts the
            // boxed value, while a primitive field of another type is rejected by setExact.
            setExact(fieldInfo, object, (V) Boolean.valueOf(value));
        }
    }

    /**
     * Sets a byte.
     * If target is null, sets a byte static field.
     * If Field is not supported, throws.
     *
     * @param value    the byte value to set
     * @param object   the target instance
     */
    public final void setByte(Object object, byte value) {
        if (!initialized) {
            initAccess();
        }
        setByteExact(fieldInfo, object, value);
    }

    void setByteExact(FieldInfo fieldInfo, Object object, byte value) {
        if (checkForPrimitiveAccess(fieldInfo, object, byte.class)) {
            UnsafeUtils.putByte(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            // The (V) cast is unchecked and does nothing at runtime; setExact does the actual type
            // check.
            setExact(fieldInfo, object, (V) Byte.valueOf(value));
        }
    }

    /**
     * Sets a short.
     * If target is null, sets a short static field.
     * If Field is not supported, throws.
     *
     * @param value    the short value to set
     * @param object   the target instance
     */
    public final void setShort(Object object, short value) {
        if (!initialized) {
            initAccess();
        }
        setShortExact(fieldInfo, object, value);
    }

    void setShortExact(FieldInfo fieldInfo, Object object, short value) {
        if (checkForPrimitiveAccess(fieldInfo, object, short.class)) {
            UnsafeUtils.putShort(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Short.valueOf(value));
        }
    }

    /**
     * Sets a char.
     * If target is null, sets a char static field.
     * If Field is not supported, throws.
     *
     * @param value    the char value to set
     * @param object   the target instance
     */
    public final void setChar(Object object, char value) {
        if (!initialized) {
            initAccess();
        }
        setCharExact(fieldInfo, object, value);
    }

    void setCharExact(FieldInfo fieldInfo, Object object, char value) {
        if (checkForPrimitiveAccess(fieldInfo, object, char.class)) {
            UnsafeUtils.putChar(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Character.valueOf(value));
        }
    }

    /**
     * Sets a float.
     * If target is null, sets a float static field.
     * If Field is not supported, throws.
     *
     * @param value    the float value to set
     * @param object   the target instance
     */
    public final void setFloat(Object object, float value) {
        if (!initialized) {
            initAccess();
        }
        setFloatExact(fieldInfo, object, value);
    }

    void setFloatExact(FieldInfo fieldInfo, Object object, float value) {
        if (checkForPrimitiveAccess(fieldInfo, object, float.class)) {
            UnsafeUtils.putFloat(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Float.valueOf(value));
        }
    }

    /**
     * Sets an int.
     * If target is null, sets an int static field.
     * If Field is not supported, throws.
     *
     * @param value    the int value to set
     * @param object   the target instance
     */
    public final void setInt(Object object, int value) {
        if (!initialized) {
            initAccess();
        }
        setIntExact(fieldInfo, object, value);
    }

    /**
     * No widening on writes: setInt on a long field fails the fast path and then setExact, which
     * never writes primitive fields.
     */
    void setIntExact(FieldInfo fieldInfo, Object object, int value) {
        if (checkForPrimitiveAccess(fieldInfo, object, int.class)) {
            UnsafeUtils.putInt(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Integer.valueOf(value));
        }
    }

    /**
     * Sets a double.
     * If target is null, sets a double static field.
     * If Field is not supported, throws.
     *
     * @param value    the double value to set
     * @param object   the target instance
     */
    public final void setDouble(Object object, double value) {
        if (!initialized) {
            initAccess();
        }
        setDoubleExact(fieldInfo, object, value);
    }

    void setDoubleExact(FieldInfo fieldInfo, Object object, double value) {
        if (checkForPrimitiveAccess(fieldInfo, object, double.class)) {
            UnsafeUtils.putDouble(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Double.valueOf(value));
        }
    }

    /**
     * Sets a long.
     * If target is null, sets a long static field.
     * If Field is not supported, throws.
     *
     * @param value    the long value to set
     * @param object   the target instance
     */
    public final void setLong(Object object, long value) {
        if (!initialized) {
            initAccess();
        }
        setLongExact(fieldInfo, object, value);
    }

    void setLongExact(FieldInfo fieldInfo, Object object, long value) {
        if (checkForPrimitiveAccess(fieldInfo, object, long.class)) {
            UnsafeUtils.putLong(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, object, (V) Long.valueOf(value));
        }
    }

    /**
     * Sets a String.
     * If target is null, sets a String static field.
     * If Field is not supported, throws.
     *
     * @param value    the String value to set
     * @param object   the target instance
     */
    public final void setString(Object object, String value) {
        if (!initialized) {
            initAccess();
        }
        setStringExact(fieldInfo, object, value);
    }

    void setStringExact(FieldInfo fieldInfo, Object object, String value) {
        if (checkForPrimitiveAccess(fieldInfo, object, String.class)) {
            UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            // setExact checks the value against the field type; a null String is accepted for any
            // reference field.
            setExact(fieldInfo, object, (V) value);
        }
    }

    /**
     * Sets a boolean, or simply returns if field is not supported.
     * If target is null, sets a boolean static field.
     *
     * @param value    the boolean value to set
     * @param object   the target instance
     */
    public final void setBooleanOrReturn(Object object, boolean value) {
        // Only a missing field is skipped silently; a found field of another type still throws.
        if (isSupported()) {
            setBoolean(object, value);
        }
    }


    /**
     * Sets a byte, or simply returns if field is not supported.
     * If target is null, sets a byte static field.
     *
     * @param value    the byte value to set
     * @param object   the target instance
     */
    public final void setByteOrReturn(Object object, byte value) {
        if (isSupported()) {
            setByte(object, value);
        }
    }


    /**
     * Sets a short, or simply returns if field is not supported.
     * If target is null, sets a short static field.
     *
     * @param value    the short value to set
     * @param object   the target instance
     */
    public final void setShortOrReturn(Object object, short value) {
        if (isSupported()) {
            setShort(object, value);
        }
    }


    /**
     * Sets a char, or simply returns if field is not supported.
     * If target is null, sets a char static field.
     *
     * @param value    the char value to set
     * @param object   the target instance
     */
    public final void setCharOrReturn(Object object, char value) {
        if (isSupported()) {
            setChar(object, value);
        }
    }


    /**
     * Sets an int, or simply returns if field is not supported.
     * If target is null, sets an int static field.
     *
     * @param value    the int value to set
     * @param object   the target instance
     */
    public final void setIntOrReturn(Object object, int value) {
        if (isSupported()) {
            setInt(object, value);
        }
    }


    /**
     * Sets a float, or simply returns if field is not supported.
     * If target is null, sets a float static field.
     *
     * @param value    the float value to set
     * @param object   the target instance
     */
    public final void setFloatOrReturn(Object object, float value) {
        if (isSupported()) {
            setFloat(object, value);
        }
    }


    /**
     * Sets a long, or simply returns if field is not supported.
     * If target is null, sets a long static field.
     *
     * @param value    the long value to set
     * @param object   the target instance
     */
    public final void setLongOrReturn(Object object, long value) {
        if (isSupported()) {
            setLong(object, value);
        }
    }


    /**
     * Sets a double, or simply returns if field is not supported.
     * If target is null, sets a double static field.
     *
     * @param value    the double value to set
     * @param object   the target instance
     */
    public final void setDoubleOrReturn(Object object, double value) {
        if (isSupported()) {
            setDouble(object, value);
        }
    }


    /**
     * Sets an object, or simply returns if field is not supported.
     * If target is null, sets an object static field.
     *
     * @param value    the object value to set
     * @param object   the target instance
     */
    public final void setObjectOrReturn(Object object, V value) {
        if (isSupported()) {
            setObject(object, value);
        }
    }


    /**
     * Sets an object.
     * If target is null, sets an object static field.
     * If Field is not supported, throws.
     *
     * @param value    the object value to set
     * @param object   the target instance
     */
    public final void setObject(Object object, V value) {
        if (!initialized) {
            initAccess();
        }
        setExact(fieldInfo, object, value);
    }

    /**
     * A write happens only when both fit: a null target only for static fields, and a value that
     * is null or assignable to a reference field type. Primitive fields are never written here.
     */
    void setExact(FieldInfo fieldInfo, Object object, V value) {
        if (isFieldAndTargetCompatible(fieldInfo, object) && isFieldAndValueCompatible(fieldInfo, value)) {
            // For a static field a non-null instance of the declaring class is accepted, but the
            // write goes to the static base, not to that instance.
            UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, object), fieldInfo.fieldOffset, value);
        }
        else {
            // A rejected write has no underlying exception, hence the null throwable.
            this.failAccessOnSet(null, object, value);
        }
    }


    /**
     * Gets the static field value.
     *
     * @return the static field value
     */
    public Object getStaticValue() {
        // For an instance field, Field.get(null) throws NullPointerException, which is then routed
        // to failAccessOnGet.
        return getObject(null);
    }

    /**
     * Gets the field value.
     * If target is null, gets the static field value.
     *
     * @param object  the target instance
     * @return the field value
     */
    public final V getObject(Object object) {
        if (!initialized) {
            initAccess();
        }
        // Unchecked cast: a value that is not a V is not caught here but where the caller uses it.
        return (V) getExact(fieldInfo, object);
    }

    Object getExact(FieldInfo fieldInfo, Object object) {
        try {
            // Field.get boxes primitive values and ignores the target for static fields; a wrong
            // target class, a null target on an instance field or a null fieldInfo throws and is
            // converted below.
            return fieldInfo.field.get(object);
        }
        catch (Throwable e) {
            throw failAccess(e, fieldInfo, object);
        }
    }

    /**
     * Never returns normally; the RuntimeException return type only lets callers write throw.
     */
    private RuntimeException failAccess(Throwable e, FieldInfo fieldInfo, Object object) {
        if (e instanceof Exception) {
            // Checked and runtime exceptions, including NullPointerException from a null fieldInfo
            // or target, go through the self-test reporting path.
            throw failAccessOnGet(e, object);
        }
        if (e instanceof ExceptionInInitializerError) {
            // rethrow the exception thrown by class initialization
            throw UnsafeUtils.throwException(e.getCause());
        }
        // Other errors are passed to UnsafeUtils.throwException without wrapping.
        throw UnsafeUtils.throwException(e);
    }

    /**
     * Never returns normally: either the enabled self-test's fail call or the final throw ends it.
     */
    private UnsupportedOperationException failAccessOnSet(Throwable e, Object object, Object value) {
        String msg = failureMessageOnSet(fieldInfo, object, value);
        if (bistType.isEnabled()) {
            bistType.fail(e, msg);
        }
        throw new UnsupportedOperationException(msg);
    }

    private UnsupportedOperationException failAccessOnGet(Throwable e, Object object) {
        String msg = failureMessageOnGet(fieldInfo, object);
        if (bistType.isEnabled()) {
            bistType.fail(e, msg);
        }
        throw new UnsupportedOperationException(msg);
    }


    /** Returns whether the object match the primitive class and whether it is suitable for appropriate access. */
    private static boolean checkForPrimitiveAccess(FieldInfo fieldInfo, Object object, Class<?> clazz) {
        // An unsupported field never takes the fast path.
        if (fieldInfo == null || fieldInfo.field == null) {
            return false;
        } else if (!clazz.isPrimitive() || clazz != fieldInfo.field.getType()) {
            return false;
        } else {
            final boolean isStatic = Modifier.isStatic(fieldInfo.field.getModifiers());
            // The target must agree with the field kind: null for static, non-null for instance. A
            // static field used with an instance, or an instance field used with null, goes the
            // reflective way instead.
            return object != null ? !isStatic : isStatic;
        }
    }

    /** Returns whether the value is suitable to be set into this field.  */
    private static boolean isFieldAndValueCompatible(FieldInfo fieldInfo, Object value) {
        if (fieldInfo == null) {
            return false;
        }
        final Field field = fieldInfo.field;
        final Class<?> type = field.getType();
        // Primitive fields always return false, so setObject can never write them; null is
        // accepted for any reference field.
        return !type.isPrimitive() ? (value == null || type.isAssignableFrom(value.getClass())) : false;
    }

    /**
     * Returns whether the field accepts the target,
     * based on the field declaring class and the target class.
     * Value null is accepted only if the field is static.
     */
    private static boolean isFieldAndTargetCompatible(FieldInfo fieldInfo, Object object) {
        if (fieldInfo == null) {
            return false;
        }
        Field field = fieldInfo.field;
        if (object == null) {
            return Modifier.isStatic(field.getModifiers());
        }
        else {
            // Subclass instances are accepted; a static field also accepts any such instance,
            // which the write then ignores.
            return field.getDeclaringClass().isAssignableFrom(object.getClass());
        }
    }

    /**
     * Never returns normally, which the boxed getters rely on before their casts.
     */
    private void failForType(Object valueObject, Class<?> type) {
        String msg = invalidResultMessage(valueObject, fieldInfo, type);
        if (bistType.isEnabled()) {
            bistType.fail(msg);
        }
        throw new UnsupportedOperationException(msg);
    }


    static String invalidResultMessage(Object valueObject, FieldInfo fieldInfo, Class<?> type) {
        return "FieldAccess invalid result '" +
                valueObject + "' for field '" + (fieldInfo == null ? "null" : fieldInfo.field) + "'" +
                ", required type '" + type + "'";
    }

    static String failureMessageOnSet(FieldInfo fieldInfo, Object object, Object value) {
        return "FieldAccess failure accessing field '" + (fieldInfo == null ? "null" : fieldInfo.field) + "' " +
                "with target type '" + (object == null ? "null" : object.getClass()) + "' " +
                "and value type '" + (value == null ? "null" : value.getClass()) + "'";
    }

    static String failureMessageOnGet(FieldInfo fieldInfo, Object object) {
        return "FieldAccess failure accessing field '" + (fieldInfo == null ? "null" : fieldInfo.field) + "' " +
                "with target type '" + (object == null ? "null" : object.getClass()) + "'";
    }


}
