package valvirel.core.recompiler;

/**
 * Encapsulates an action to be executed by Valvirel core.
 */
public class Action
{
    /**
     * Represents default action that
     * Valvirel core: doesn't take any action.
     */
    public static final Action NOP = null;

    /**
     * Indicates if action is a return
     * instruction that causes a method
     * to return regular (non-exception)
     * value.
     *
     * @return {@code true} if action
     * represents a return statement.
     */
    public boolean isReturn()
    {
        // By default an action is not a return, so the return* getters below are never needed for
        // it.
        return false;
    }

    /**
     * Valvirel action invoked before
     * {@code boolean} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public boolean replace(int index, boolean value)
    {
        // Every replace overload defaults to identity: the argument is pushed unchanged. A
        // subclass overrides only the types it rewrites.
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code byte} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public byte replace(int index, byte value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code short} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public short replace(int index, short value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code char} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public char replace(int index, char value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code int} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public int replace(int index, int value)
    {
        // Same identity rule as the boolean overload, so an int argument keeps its exact value.
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code float} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public float replace(int index, float value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code long} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public long replace(int index, long value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * {@code double} argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public double replace(int index, double value)
    {
        return value;
    }

    /**
     * Valvirel action invoked before
     * reference argument at
     * particular {@code index} is
     * pushed on operand stack.
     *
     * @param index The index of argument.
     * @param value Reference to argument.
     * @return Replacement value for argument.
     */
    public Object replace(int index, Object value)
    {
        // The same reference comes back, null included.
        return value;
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code boolean}
     *
     * @return Returned value.
     */
    public boolean returnBoolean()
    {
        // The base class has no value to return, so this getter throws. A subclass that has to
        // supply a boolean result must override it. Every return* getter below follows the same
        // rule.
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code byte}
     *
     * @return Returned value.
     */
    public byte returnByte()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code short}
     *
     * @return Returned value.
     */
    public short returnShort()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code char}
     *
     * @return Returned value.
     */
    public char returnChar()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code int}
     *
     * @return Returned value.
     */
    public int returnInt()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code float}
     *
     * @return Returned value.
     */
    public float returnFloat()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code long}
     *
     * @return Returned value.
     */
    public long returnLong()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * {@code double}
     *
     * @return Returned value.
     */
    public double returnDouble()
    {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Value to be returned by injected
     * method as result of Valvirel
     * action with {@code return} type
     * reference.
     *
     * @return Returned value.
     */
    public Object returnObject()
    {
        // This throws like the primitive getters, so a reference result must also come from an
        // override.
        throw RecompilerError.unsupportedOperation();
    }
}
