/*
 * Holds one method return value, void, a primitive or an object, for an Action that reports itself
 * as a return. The returnObject field acts as a type tag: a ValueInfo constant for void and for
 * each primitive kind, or the object itself. For primitives, returnPrimitive carries the value's
 * bits; for objects it carries OBJECT's ordinal as a marker. Each typed accessor checks that tag
 * and throws an unsupported-operation error on any mismatch, so a caller must read the value with
 * the accessor matching the kind it was built with.
 */
package valvirel.core.recompiler;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.asm.ValueInfo;

/**
 * Custom Action subclass which allows generalizing return values.
 */
public class ReturnAction extends Action {
    @SuppressWarnings("writeOnce")
    @Stable
    public final static ReturnAction RETURN_VOID = new ReturnAction();
    @SuppressWarnings("writeOnce")
    @Stable
    public final static ReturnAction RETURN_NULL = new ReturnAction((Object) null);
    @SuppressWarnings("writeOnce")
    @Stable
    public final static ReturnAction RETURN_TRUE = new ReturnAction(true);
    @SuppressWarnings("writeOnce")
    @Stable
    public final static ReturnAction RETURN_FALSE = new ReturnAction(false);

    /**
     * Either the ValueInfo tag of a primitive or void return, or the returned object itself, which
     * may be null.
     */
    private Object returnObject;
    /**
     * Primitive bits widened to a long, or OBJECT's ordinal when the value is an object.
     */
    private long returnPrimitive;

    /**
     * Tags the action as void, so every typed accessor on it, returnObject() included, throws.
     */
    private ReturnAction() {
        this.returnObject = ValueInfo.VOID;
        this.returnPrimitive = ValueInfo.VOID.ordinal();
    }

    public ReturnAction(Object value) {
        set(value);
    }

    public ReturnAction(boolean value) {
        this.returnObject = ValueInfo.BOOLEAN;
        // Booleans are stored as 1 or 0; returnBoolean() tests for 1.
        this.returnPrimitive = value ? 1 : 0;
    }

    public ReturnAction(char value) {
        this.returnObject = ValueInfo.CHAR;
        // The char widens without sign, byte, short, int and long widen with sign, and the
        // narrowing casts in the accessors restore them; an int -1 is stored as -1L and (int)
        // gives back -1.
        this.returnPrimitive = value;
    }

    public ReturnAction(byte value) {
        this.returnObject = ValueInfo.BYTE;
        this.returnPrimitive = value;
    }

    public ReturnAction(short value) {
        this.returnObject = ValueInfo.SHORT;
        this.returnPrimitive = value;
    }

    public ReturnAction(int value) {
        this.returnObject = ValueInfo.INT;
        this.returnPrimitive = value;
    }

    public ReturnAction(float value) {
        this.returnObject = ValueInfo.FLOAT;
        // Floats and doubles keep their raw IEEE bits so NaN payloads survive; 1.0f is stored as
        // 0x3F800000.
        this.returnPrimitive = Float.floatToRawIntBits(value);
    }

    public ReturnAction(long value) {
        this.returnObject = ValueInfo.LONG;
        this.returnPrimitive = value;
    }

    public ReturnAction(double value) {
        this.returnObject = ValueInfo.DOUBLE;
        this.returnPrimitive = Double.doubleToRawLongBits(value);
    }

    private void set(Object value) {
        // A ValueInfo here could not be told apart from a primitive tag, so it is rejected before
        // being stored.
        if (value != null && value.getClass() == ValueInfo.class) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("value.getClass()=" + value.getClass().getName());

            throw RecompilerError.unsupportedOperation("Cannot set ValueInfo object as return value for Object.");
        }

        this.returnObject = value;
        this.returnPrimitive = ValueInfo.OBJECT.ordinal();
    }

    @Override
    public final boolean isReturn() {
        return true;
    }

    @Override
    public boolean returnBoolean() {
        if (returnObject == ValueInfo.BOOLEAN)
            return returnPrimitive == 1;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public byte returnByte() {
        if (returnObject == ValueInfo.BYTE)
            return (byte) returnPrimitive;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public short returnShort() {
        if (returnObject == ValueInfo.SHORT)
            return (short) returnPrimitive;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public char returnChar() {
        if (returnObject == ValueInfo.CHAR)
            return (char) returnPrimitive;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public int returnInt() {
        if (returnObject == ValueInfo.INT)
            return (int) returnPrimitive;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public float returnFloat() {
        if (returnObject == ValueInfo.FLOAT)
            return Float.intBitsToFloat((int) returnPrimitive);

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public long returnLong() {
        if (returnObject == ValueInfo.LONG)
            return returnPrimitive;

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public double returnDouble() {
        if (returnObject == ValueInfo.DOUBLE)
            return Double.longBitsToDouble(returnPrimitive);

        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public Object returnObject() {
        // Object returns are detected by the marker in returnPrimitive, so a primitive action
        // whose stored bits equal OBJECT's ordinal also gets here; the ValueInfo check then throws
        // instead of handing out its tag.
        if (returnPrimitive == (long) ValueInfo.OBJECT.ordinal()) {
            final Object value = this.returnObject;

            if (value != null && value.getClass() == ValueInfo.class)
                throw RecompilerError.unsupportedOperation("returnObject is ValueInfo type, which is not allowed for Objects.");

            return value;
        }

        throw RecompilerError.unsupportedOperation();
    }
}
