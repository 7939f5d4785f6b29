/*
 * Adapts Action to the ActionTrampoline base class. Each Impl override casts its untyped action
 * argument to Action and forwards to the matching isReturn, replace or return method. Arguments
 * therefore pass through unchanged unless an Action subclass overrides them. The constructor hands
 * Action.NOP, which is null, to the base class as its no-action value.
 */
package valvirel.core.recompiler;

import valvirel.core.trampolines.ActionTrampoline;

public final
class ActionTrampolineImpl extends ActionTrampoline
{
    public ActionTrampolineImpl()
    {
        // Action.NOP is null, so null is what the base class is given to stand for doing nothing.
        super(Action.NOP);
    }

    /**
     * The cast raises ClassCastException if the object passed in is not an Action.
     */
    @Override
    protected boolean isReturnImpl(Object action)
    {
        return ((Action)action).isReturn();
    }

    /**
     * The overload is chosen by the static type of value, so a boolean argument reaches
     * Action.replace(int, boolean), whose default returns value as is.
     */
    @Override
    protected boolean replaceImpl(Object action, int index, boolean value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected byte replaceImpl(Object action, int index, byte value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected short replaceImpl(Object action, int index, short value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected char replaceImpl(Object action, int index, char value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected int replaceImpl(Object action, int index, int value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected float replaceImpl(Object action, int index, float value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected long replaceImpl(Object action, int index, long value)
    {
        return ((Action)action).replace(index, value);
    }

    @Override
    protected double replaceImpl(Object action, int index, double value)
    {
        return ((Action)action).replace(index, value);
    }

    /**
     * Reference arguments of every class go through the Object overload, and the result replaces
     * the argument unchanged.
     */
    @Override
    protected Object replaceImpl(Object action, int index, Object value)
    {
        return ((Action)action).replace(index, value);
    }

    /**
     * Action's own return methods all throw RecompilerError, so only a subclass that overrides the
     * matching method can supply a result.
     */
    @Override
    protected boolean returnBooleanImpl(Object action)
    {
        return ((Action)action).returnBoolean();
    }

    @Override
    protected byte returnByteImpl(Object action)
    {
        return ((Action)action).returnByte();
    }

    @Override
    protected short returnShortImpl(Object action)
    {
        return ((Action)action).returnShort();
    }

    @Override
    protected char returnCharImpl(Object action)
    {
        return ((Action)action).returnChar();
    }

    @Override
    protected int returnIntImpl(Object action)
    {
        return ((Action)action).returnInt();
    }

    @Override
    protected float returnFloatImpl(Object action)
    {
        return ((Action)action).returnFloat();
    }

    @Override
    protected long returnLongImpl(Object action)
    {
        return ((Action)action).returnLong();
    }

    @Override
    protected double returnDoubleImpl(Object action)
    {
        return ((Action)action).returnDouble();
    }

    @Override
    protected Object returnObjectImpl(Object action)
    {
        return ((Action)action).returnObject();
    }
}
