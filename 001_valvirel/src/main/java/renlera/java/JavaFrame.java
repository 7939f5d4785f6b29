/*
 * Declares the abstract access surface of a frame: typed reads and writes of variables indexed by
 * var, of operands indexed by pos and of parameters indexed by param, plus a set of return
 * methods, an isReturned query and two raiseException overloads. It holds no state and no logic,
 * since every method is abstract. Subclasses decide what an index means, how values are stored,
 * and what returning or raising does to later calls.
 */
package renlera.java;

import renlera.core.ArmrException;
import renlera.core.Reference;

public abstract class JavaFrame {

    /**
     * Variable reads for the primitive types that have their own slots in a JVM frame, plus the
     * core Reference type. The var index goes straight to the subclass, so nothing here checks its
     * range.
     */
    public abstract double loadDoubleVariable(int var);
    public abstract float loadFloatVariable(int var);
    public abstract int loadIntVariable(int var);
    public abstract long loadLongVariable(int var);
    public abstract Reference loadReferenceVariable(int var);

    public abstract void storeDoubleVariable(int var, double val);
    public abstract void storeFloatVariable(int var, float val);
    public abstract void storeIntVariable(int var, int val);
    public abstract void storeLongVariable(int var, long val);
    public abstract void storeReferenceVariable(int var, Reference ref);

    /**
     * Operand reads are addressed by position, separately from variables. The pos argument is
     * passed through unchecked, just as var is.
     */
    public abstract double loadDoubleOperand(int pos);
    public abstract float loadFloatOperand(int pos);
    public abstract int loadIntOperand(int pos);
    public abstract long loadLongOperand(int pos);
    public abstract Reference loadReferenceOperand(int pos);

    public abstract void storeDoubleOperand(int pos, double val);
    public abstract void storeFloatOperand(int pos, float val);
    public abstract void storeIntOperand(int pos, int val);
    public abstract void storeLongOperand(int pos, long val);
    public abstract void storeReferenceOperand(int pos, Reference ref);

    /**
     * Paired with the return and raise methods, but how those change the answer is left entirely
     * to subclasses.
     */
    public abstract boolean isReturned();

    /**
     * One return method per Java primitive type, plus Reference and void. The Object and String
     * forms are declared further down.
     */
    public abstract void returnBoolean(boolean val);
    public abstract void returnByte(byte val);
    public abstract void returnChar(char val);
    public abstract void returnDouble(double val);
    public abstract void returnFloat(float val);
    public abstract void returnInt(int val);
    public abstract void returnLong(long val);
    public abstract void returnReference(Reference val);
    public abstract void returnShort(short val);
    public abstract void returnVoid();

    public abstract void raiseException(ArmrException e);

    /**
     * The second accessor group covers boolean, byte, char, short, plain Object and String. The
     * first group offers these only indirectly, through Reference.
     */
    public abstract boolean loadBooleanVariable(int var);
    public abstract byte loadByteVariable(int var);
    public abstract char loadCharVariable(int var);
    /**
     * Object accessors sit beside the Reference ones. A caller with a plain Java object uses
     * these, while one holding a wrapped Reference uses the first group.
     */
    public abstract Object loadObjectVariable(int var);
    public abstract short loadShortVariable(int var);
    public abstract String loadStringVariable(int var);

    public abstract void storeBooleanVariable(int var, boolean val);
    public abstract void storeByteVariable(int var, byte val);
    public abstract void storeCharVariable(int var, char val);
    public abstract void storeObjectVariable(int var, Object val);
    public abstract void storeShortVariable(int var, short val);
    public abstract void storeStringVariable(int var, String val);

    public abstract boolean loadBooleanOperand(int pos);
    public abstract byte loadByteOperand(int pos);
    public abstract char loadCharOperand(int pos);
    public abstract Object loadObjectOperand(int pos);
    public abstract short loadShortOperand(int pos);
    public abstract String loadStringOperand(int pos);

    public abstract void storeBooleanOperand(int pos, boolean val);
    public abstract void storeByteOperand(int pos, byte val);
    public abstract void storeCharOperand(int pos, char val);
    public abstract void storeObjectOperand(int pos, Object val);
    public abstract void storeShortOperand(int pos, short val);
    public abstract void storeStringOperand(int pos, String val);

    public abstract void returnObject(Object val);
    public abstract void returnString(String val);

    /**
     * This overload accepts any Throwable, alongside the one that takes the core ArmrException.
     */
    public abstract void raiseException(Throwable e);

    /**
     * The this value has index-free accessors for the variable and operand forms. There is no
     * storeThisVariable.
     */
    public abstract Object loadThisVariable();

    public abstract Object loadThisOperand();
    public abstract void storeThisOperand(Object val);

    /**
     * Parameter accessors cover ten types, boolean through String including double, float, int and
     * long. They have no Reference form.
     */
    public abstract boolean loadBooleanParam(int param);
    public abstract byte loadByteParam(int param);
    public abstract char loadCharParam(int param);
    public abstract double loadDoubleParam(int param);
    public abstract float loadFloatParam(int param);
    public abstract int loadIntParam(int param);
    public abstract long loadLongParam(int param);
    public abstract Object loadObjectParam(int param);
    public abstract short loadShortParam(int param);
    public abstract String loadStringParam(int param);

    public abstract void storeBooleanParam(int param, boolean val);
    public abstract void storeByteParam(int param, byte val);
    public abstract void storeCharParam(int param, char val);
    public abstract void storeDoubleParam(int param, double val);
    public abstract void storeFloatParam(int param, float val);
    public abstract void storeIntParam(int param, int val);
    public abstract void storeLongParam(int param, long val);
    public abstract void storeObjectParam(int param, Object val);
    public abstract void storeShortParam(int param, short val);
    public abstract void storeStringParam(int param, String val);

}
