/*
 * Stores one method frame's local variables and operand stack in two parallel arrays, one of
 * references and one of ints, and carries the method's result or thrown exception in a return
 * pair. Variables fill the slots below the count kept in the low byte of infoBits. Operands fill
 * the rest, with operand 0 at the last slot and deeper operands at lower slots. A long or double
 * written by saveLong takes two slots, both marked ValueInfo.LONG in the reference array, and
 * those marks let the index-to-slot walks step over them. The static save, restore and return
 * helpers work on raw slot numbers, while the overridden JavaFrame accessors take logical indexes
 * and map them to slots first.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;
import renlera.java.JavaException;
import renlera.java.JavaFrame;
import renlera.java.JavaReference;

import valvirel.core.recompiler.asm.ValueInfo;

public final
class FrameImpl
	extends JavaFrame
{

	/**
	 * Flags kept in infoBits; the low byte holds the number of
	 * variable slots.
	 */
	public static final int
	HAS_THIS_REF_VARIABLE = 0x0100,
	HAS_THIS_REF_OPERAND = 0x0200,
	HAS_2_SLOT_VARIABLE = 0x0400,
	HAS_2_SLOT_OPERAND = 0x0800;

	private
	FrameImpl()
	{
	}

	/**
	 * Maps operand number n to the negative frame index -1-n, which indexToSlot reads as a
	 * position counted back from the array end: operand 0 gives -1 and operand 2 gives -3. The
	 * mapping is its own inverse, and indexToSlot uses that to recover the operand number before
	 * calling findOperandSlot.
	 */
	public static
	int
	operandToFrameIndex(int index)
	{
		return -1 - index;
	}
	
	/**
	 * Turns a frame index into an array slot, or -1 when none fits. A non-negative index is a
	 * variable and must be below the variable count. A negative index is an operand counted back
	 * from totalSize; the plain offset is used only when it stays in the operand area and no
	 * two-slot operand has been saved. Example: with totalSize 6 and variable count 2, index -1
	 * gives slot 5. Index -5 would give slot 1, a variable slot, so the walk runs instead and,
	 * finding only four operand slots, returns -1.
	 */
	private static
	int
	indexToSlot(FrameImpl frame,
				int totalSize,
				int index)
	{
		int variableSize = frame.infoBits & 0x00FF;
		if (index < 0) {
			if ((variableSize > (totalSize + index))
			    || ((frame.infoBits & HAS_2_SLOT_OPERAND) != 0))
			{
				return findOperandSlot(
					frame.referenceValues, variableSize,
					operandToFrameIndex(index));
			}
			return index + totalSize;
			
		} else {
			if (index < variableSize) {
				return index;
			}
			return -1;
		}
	}

	/**
	 * Walks down from the last slot, one step per operand, and steps two slots past a slot marked
	 * ValueInfo.LONG. It stops at the variable area and returns -1 when the operand lies deeper
	 * than the operand area.
	 */
	private static
	int
	findOperandSlot(Object[] referenceValues,
					int variableSize,
					int index)
	{
		for (int slot = referenceValues.length - 1;
			 slot >= variableSize;)
		{
			if (index == 0) {
				return slot;
			}
			slot -= (referenceValues[slot] == ValueInfo.LONG)
				? 2
				: 1;
			index--;			 
		}
		return -1;
	}

	/**
	 * Maps a parameter number to its variable slot. When no two-slot variable is recorded, the two
	 * numbers are equal. Otherwise it walks up from slot 0, stepping two slots past each LONG
	 * mark. Example: with slots long, long, int and variable count 3, parameter 1 yields slot 2. A
	 * parameter past the variables yields -1, which the variable accessors then ignore.
	 */
	private static
	int
	paramToSlot(FrameImpl frame,
				int index)
	{
		if ((frame.infoBits & HAS_2_SLOT_VARIABLE)
			== 0)
		{
			return index;
		}
		final Object[] referenceValues = frame.referenceValues;
		final int variableSize = frame.infoBits & 0x00FF;
		for (int slot = 0; slot < variableSize; ) {
			if (index == 0) {
				return slot;
			}
			slot += (referenceValues[slot] == ValueInfo.LONG)
				? 2
				: 1;
			index--;
		}
		return -1;
	}

	/**
	 * Reads an int at a variable or operand index; an index with no slot reads as 0.
	 */
	private static
	int
	loadIntValue(FrameImpl frame,
				 int index)
	{
		final int[] values = frame.primitiveValues;
		final int slot = indexToSlot(frame, values.length, index);
		if (0 <= slot) {
			return values[slot];
		}
		return 0;
	}

	/**
	 * The high half is at the mapped slot. The low half is at the next slot for a variable, or at
	 * the previous slot for an operand, matching saveLong. A pair that would straddle the
	 * variable/operand boundary reads as 0. Example: with variable count 3, variable index 2 pairs
	 * slots 2 and 3, and 3 is an operand slot, so the result is 0.
	 */
	private static
	long
	loadLongValue(FrameImpl frame,
				  int index)
	{
		final int[] values = frame.primitiveValues;
		final int slot1 = indexToSlot(frame, values.length, index);
		if (0 <= slot1)
		{
			final int variableSize = frame.infoBits & 0x00FF;
			final int slot2 = slot1 + ((slot1 < variableSize) ? 1 : -1);
			// A valid pair lies wholly among the variables or wholly among the operands. An
			// operand at the first operand slot would take its low half from the variable below
			// it, so it is rejected.
			if ( ! ((slot1 < variableSize) && (slot2 < variableSize))
			     && ! ((slot1 > variableSize) && (slot2 >= variableSize)))
			{
				// slot2 is out of var1 after slot1
				// or out of var2 before slot1
			} else {
				return (((long)values[slot1]) << 32)
					| (((long)values[slot2]) & 0xFFFFFFFFL);
			}
		}
		return 0L;
	}

	/**
	 * Reads a reference. An empty slot, an index with no slot, and a value whose class is
	 * ValueInfo.TYPE all read as null.
	 */
	private static
	Object
	loadObjectValue(FrameImpl frame,
					int index)
	{
		final Object[] values = frame.referenceValues;
		final int slot = indexToSlot(frame, values.length, index);
		if (0 <= slot) {
			final Object value = values[slot];
			// avoid TypeInfo value
			if ((null != value)
			    && (value.getClass() != ValueInfo.TYPE))
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * Writes only the int array; the reference slot, including any LONG mark, is left as it was.
	 */
	private static
	void
	storeIntValue(FrameImpl frame,
				  int index,
				  int value)
	{
		final int[] values = frame.primitiveValues;
		final int slot = indexToSlot(frame, values.length, index);
		if (0 <= slot) {
			values[slot] = value;
		}
	}

	/**
	 * Uses the same slot pairing and boundary check as loadLongValue, and a rejected pair is
	 * silently not written. Unlike saveLong, it sets no LONG marks and no two-slot flag.
	 */
	private static
	void
	storeLongValue(FrameImpl frame,
				   int index,
				   long value)
	{
		final int[] values = frame.primitiveValues;
		final int slot1 = indexToSlot(frame, values.length, index);
		if (0 <= slot1)
		{
			final int variableSize = frame.infoBits & 0x00FF;
			final int slot2 = slot1 + ((slot1 < variableSize) ? 1 : -1);
			if ( ! ((slot1 < variableSize) && (slot2 < variableSize))
			     && ! ((slot1 > variableSize) && (slot2 >= variableSize)))
			{
				// slot2 is out of var1 after slot1
				// or out of var2 before slot1
			} else {
				values[slot1] = (int)(value >>> 32);
				values[slot2] = (int)value;
			}
		}
	}

	/**
	 * Writes a reference unless the index has no slot or the slot holds a LONG mark. This keeps a
	 * reference from replacing half of a two-slot value and throwing off the slot walks that count
	 * on the marks.
	 */
	private static
	void
	storeObjectValue(FrameImpl frame,
					 int index,
					 Object value)
	{
		final Object[] values = frame.referenceValues;
		final int slot = indexToSlot(frame, values.length, index);
		// avoid storing in the middle of a TypeInfo
		// in case it is a long
		if ((0 <= slot) && (values[slot] != ValueInfo.LONG)) {
			values[slot] = value;
		}
	}

	/**
	 * Renders the references, the primitives and the return pair as
	 * Frame{references:[...],primitives:[...],return:ref/primitive}. Plain objects appear as class
	 * name and hex hash, so their own toString is never called.
	 */
	public static
	String
	debugFrame(FrameImpl frame)
	{
		StringBuilder out = new StringBuilder();
		out.append("Frame{references:[");
		debugReferences(out, frame.referenceValues);
		out.append("],primitives:[");
		final int[] primitives = frame.primitiveValues;
		for (int i = 0; i < primitives.length; i++) {
			if (i > 0) { out.append(","); }
			out.append(primitives[i]);
		}
		out.append("],return:");
		debugReference(out, frame.returnReference);
		out.append("/").append(frame.returnPrimitive);
		out.append("}");
		return out.toString();
	}

	private static
	void
	debugReferences(StringBuilder out,
					Object[] references)
	{
		for (int i = 0; i < references.length; i++) {
			if (i > 0) { out.append(","); }
			debugReference(out, references[i]);
		}
	}

	private static
	void
	debugReference(StringBuilder out,
				   Object reference)
	{
		if (null == reference) {
			out.append("null");
		} else if (reference instanceof ValueInfo) {
			out.append(reference.toString());
		} else {
			out.append(reference.getClass().getName());
			out.append("@").append(Integer.toHexString(reference.hashCode()));
		}
	}

	@Override
	public
	String
	toString()
	{
		return debugFrame(this);
	}

	/**
	 * Unwraps a JavaReference to its object, while any other Reference becomes ValueInfo.SKIP,
	 * which every caller treats as a no-op. Values that are not References, null included, pass
	 * through unchanged.
	 */
	private static
	Object
	toObject(Object otherReference)
	{
		if ((null != otherReference) && (otherReference instanceof Reference)) {
			if (otherReference instanceof JavaReference) {
				return ((JavaReference)otherReference).toObject();
			} else {
				return ValueInfo.SKIP;
			}
		}
		return otherReference;
	}

	/**
	 * Allocates a frame with the variable slots given by the low byte of
	 * infoBits plus the extra slots.
	 */
	public static
	FrameImpl
	allocFrame(int infoBits,
			   int variableExtraSize)
	{
		// The extra slots lie past the variable count and so form the operand area. The cast to
		// char keeps only the low 16 bits, which hold the count plus the flags.
		final FrameImpl impl = new FrameImpl();
		impl.infoBits = (char)infoBits;
		final int variableSize = (infoBits & 0x00FF) + variableExtraSize;
		// A frame with no slots shares the static empty arrays instead of allocating new ones.
		if (variableSize > 0) {
			impl.referenceValues = new Object[variableSize];
			impl.primitiveValues = new int[variableSize];
		} else {
			impl.referenceValues = ZERO_REFERENCES;
			impl.primitiveValues = ZERO_PRIMITIVES;
		}
		return impl;
	}

	private static final Object[] ZERO_REFERENCES = new Object[0];
	private static final int[] ZERO_PRIMITIVES = new int[0];

	/**
	 * Drops the frame's slot arrays and returned reference.
	 */
	public static
	void
	deallocFrame(FrameImpl implementation)
	{
		// Afterwards, any accessor that touches the slot arrays throws NullPointerException.
		// returnPrimitive is not cleared.
		implementation.referenceValues = null;
		implementation.primitiveValues = null;
		implementation.returnReference = null;
	}

	/**
	 * The save methods write raw slot numbers with no mapping or bounds check and return the frame
	 * they were given, so saves can be chained. Java widening sign-extends byte and short and
	 * zero-extends char into the int slot, and a boolean is stored as 1 or 0.
	 */
	public static
	FrameImpl
	saveBoolean(boolean value,
				FrameImpl frame,
				int slot)
	{
		frame.primitiveValues[slot] = (value ? 1 : 0);
		return frame;
	}

	public static
	FrameImpl
	saveByte(byte value,
			 FrameImpl frame,
			 int slot)
	{
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static
	FrameImpl
	saveChar(char value,
			 FrameImpl frame,
			 int slot)
	{
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static
	FrameImpl
	saveShort(short value,
			  FrameImpl frame,
			  int slot)
	{
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static
	FrameImpl
	saveInt(int value,
			FrameImpl frame,
			int slot)
	{
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static
	FrameImpl
	saveFloat(float value,
			  FrameImpl frame,
			  int slot)
	{
		return saveInt(Float.floatToRawIntBits(value), frame, slot);
	}

	/**
	 * Puts the high half at slot1 and the low half at the slot after it for a variable, or before
	 * it for an operand. It marks both reference slots with ValueInfo.LONG, overwriting any
	 * reference there. It also sets the matching two-slot flag, so later index mapping walks the
	 * slots instead of using plain offsets.
	 */
	public static
	FrameImpl
	saveLong(long value,
			 FrameImpl frame,
			 int slot1)
	{
		final int[] primitiveValues = frame.primitiveValues;
		final Object[] referenceValues = frame.referenceValues;
		final int slot2;
		int infoBits;
		final ValueInfo info = ValueInfo.LONG;
		primitiveValues[slot1] = (int)(value >>> 32);
		referenceValues[slot1] = info;
		infoBits = frame.infoBits;
		if (slot1 < (infoBits & 0x00FF)) {
			slot2 = slot1 + 1;
			infoBits |= HAS_2_SLOT_VARIABLE;
		} else {
			slot2 = slot1 - 1;
			infoBits |= HAS_2_SLOT_OPERAND;
		}
		frame.infoBits = (char)infoBits;
		primitiveValues[slot2] = (int)value;
		referenceValues[slot2] = info;
		return frame;
	}

	public static
	FrameImpl
	saveDouble(double value,
			   FrameImpl frame,
			   int slot)
	{
		return saveLong(Double.doubleToRawLongBits(value), frame, slot);
	}

	/**
	 * Writes raw, with no check for a LONG mark, unlike storeObjectValue.
	 */
	public static
	FrameImpl
	saveReference(Object value,
				  FrameImpl frame,
				  int slot)
	{
		frame.referenceValues[slot] = value;
		return frame;
	}

	/**
	 * The restore methods read raw slots. The narrow ones cut the int back with a cast, and a
	 * boolean is any nonzero value.
	 */
	public static
	boolean
	restoreBoolean(FrameImpl frame,
				   int slot)
	{
		return (frame.primitiveValues[slot] != 0);
	}

	public static
	byte
	restoreByte(FrameImpl frame,
				int slot)
	{
		return (byte)frame.primitiveValues[slot];
	}

	public static
	char
	restoreChar(FrameImpl frame,
				int slot)
	{
		return (char)frame.primitiveValues[slot];
	}

	public static
	short
	restoreShort(FrameImpl frame,
				 int slot)
	{
		return (short)frame.primitiveValues[slot];
	}

	public static
	float
	restoreFloat(FrameImpl frame,
				 int slot)
	{
		final int value = restoreInt(frame, slot);
		return Float.intBitsToFloat(value);
	}

	public static
	int
	restoreInt(FrameImpl frame,
			   int slot1)
	{
		return frame.primitiveValues[slot1];
	}

	public static
	long
	restoreLong(FrameImpl frame,
				int slot1)
	{
		// Pairs slots the same way saveLong did, so slot1 must be the slot that received the high
		// half.
		final int slot2 = ((slot1 < (frame.infoBits & 0x00FF))
						   ? (slot1 + 1)
						   : (slot1 - 1));
		final int[] primitiveValues = frame.primitiveValues;
		return ((((long)primitiveValues[slot1]) << 32)
				| (((long)primitiveValues[slot2]) & 0xFFFFFFFFL));
	}

	public static
	double
	restoreDouble(FrameImpl frame,
				  int slot)
	{
		final long value = restoreLong(frame, slot);
		return Double.longBitsToDouble(value);
	}

	/**
	 * An empty slot, or one holding a value of class ValueInfo.TYPE, reads as null.
	 */
	public static
	Object
	restoreReference(FrameImpl frame,
					 int slot)
	{
		Object value = frame.referenceValues[slot];
		// avoid TypeInfo value
		if ((null != value)
		    && (value.getClass() != ValueInfo.TYPE))
		{
			return value;
		}
		return null;
	}

	public static
	String
	restoreString(FrameImpl frame,
				  int slot)
	{
		// Any non-String reference yields null rather than a ClassCastException.
		final Object value = restoreReference(frame, slot);
		return ((value instanceof String) ? (String)value : null);
	}

	/**
	 * The static return readers decode returnPrimitive as the caller's chosen type without
	 * checking the tag in returnReference. The float reader uses only the low 32 bits.
	 */
	public static
	boolean
	returnBoolean(FrameImpl frame)
	{
		return (frame.returnPrimitive != 0L);
	}

	public static
	byte
	returnByte(FrameImpl frame)
	{
		return (byte)frame.returnPrimitive;
	}

	public static
	char
	returnChar(FrameImpl frame)
	{
		return (char)frame.returnPrimitive;
	}

	public static
	short
	returnShort(FrameImpl frame)
	{
		return (short)frame.returnPrimitive;
	}

	public static
	int
	returnInt(FrameImpl frame)
	{
		return (int)frame.returnPrimitive;
	}

	public static
	float
	returnFloat(FrameImpl frame)
	{
		return Float.intBitsToFloat((int)frame.returnPrimitive);
	}

	public static
	long
	returnLong(FrameImpl frame)
	{
		return frame.returnPrimitive;
	}

	public static
	double
	returnDouble(FrameImpl frame)
	{
		return Double.longBitsToDouble(frame.returnPrimitive);
	}

	public static
	Object
	returnReference(FrameImpl frame)
	{
		final Object result = frame.returnReference;
		// avoid TypeInfo value
		if ((null != result)
			&& (result.getClass() != ValueInfo.TYPE))
		{
			return result;
		}
		return null;
	}

	public static
	String
	returnString(FrameImpl frame)
	{
		final Object value = returnReference(frame);
		return ((value instanceof String) ? (String)value : null);
	}

	/**
	 * A Throwable counts as raised only when the primitive holds ERROR's ordinal, as
	 * raiseException sets it. A Throwable returned through returnObject carries OBJECT's ordinal
	 * and yields null here.
	 */
	public static
	Throwable
	raisedException(FrameImpl frame)
	{
		final Object reference = frame.returnReference;
		if ( ! (reference instanceof Throwable)) {
			return null;
		}
		return (frame.returnPrimitive
			== ValueInfo.ERROR.ordinal())
			? (Throwable)reference
			: null;
	}

	/**
	 * Any nonzero half counts. A newly allocated frame has both halves zero, so it reads as not
	 * returned.
	 */
	public static
	boolean
	isReturned(FrameImpl frame)
	{
		return (null != frame.returnReference)
			|| (frame.returnPrimitive != 0L);
	}

	/**
	 * Puts the reference held in the given slot into the return reference
	 * and resets the return primitive to zero.
	 */
	public static
	FrameImpl
	inferVariable(FrameImpl frame,
				  int slot)
	{
		// Zeroing the primitive restarts the count that inferType builds up.
		frame.returnReference = frame.referenceValues[slot];
		frame.returnPrimitive = 0L;
		return frame;
	}

	/**
	 * Clears the return reference if it is an instance of the given type,
	 * otherwise increments the return primitive.
	 */
	public static
	FrameImpl
	inferType(FrameImpl frame,
			  Class type)
	{
		// Called once per candidate type, in order. The count grows until the first match clears
		// the reference, and after that later calls change nothing. Example: a String tested
		// against Integer, String, Object ends with count 1, the index of the first match. No
		// match leaves the count at the number of types tried, and a null reference from
		// inferVariable leaves it at 0.
		final Object result = frame.returnReference;
		if (null != result) {
			if (type.isAssignableFrom(result.getClass())) {
				frame.returnReference = null;
			} else {
				frame.returnPrimitive++;
			}
		}
		return frame;
	}

	/**
	 * Reads the count left by inferType.
	 */
	public static
	int
	inference(FrameImpl frame)
	{
		return (int)frame.returnPrimitive;
	}

	/**
	 * Compares class names rather than Class objects, and the walk stops before Object. A null
	 * exception throws NullPointerException.
	 */
	public static
	boolean
	isError(Throwable exception,
			String errorClassName)
	{
		// match the class name anywhere in the exception's class hierarchy
		for (Class clazz = exception.getClass();
			clazz != Object.class; clazz = clazz.getSuperclass())
		{
			if (errorClassName.equals(clazz.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public
	float
	loadFloatVariable(int index)
	{
		int value = loadIntVariable(index);
		return Float.intBitsToFloat(value);
	}

	/**
	 * The variable accessors refuse negative indexes: reads return 0 or null and writes are
	 * ignored. This is because indexToSlot would treat a negative frame index as an operand.
	 */
	@Override
	public
	int
	loadIntVariable(int index)
	{
		if (index >= 0) {
			return loadIntValue(this, index);
		}
		return 0;
	}

	@Override
	public
	double
	loadDoubleVariable(int index)
	{
		long value = loadLongVariable(index);
		return Double.longBitsToDouble(value);
	}

	@Override
	public
	long
	loadLongVariable(int index)
	{
		if (index >= 0) {
			return loadLongValue(this, index);
		}
		return 0;
	}

	/**
	 * Wraps the object in a new JavaReference on each call; null stays null.
	 */
	@Override
	public
	Reference
	loadReferenceVariable(int index)
	{
		final Object value = loadObjectVariable(index);
		return (null == value) ? null : new JavaReference(value);
	}

	@Override
	public
	void
	storeFloatVariable(int index,
					   float value)
	{
		storeIntVariable(index, Float.floatToRawIntBits(value));
	}

	@Override
	public
	void
	storeIntVariable(int index,
					  int value)
	{
		if (index >= 0) {
			storeIntValue(this, index, value);
		}
	}

	@Override
	public
	void
	storeDoubleVariable(int index,
						double value)
	{
		storeLongVariable(index, Double.doubleToRawLongBits(value));
	}

	@Override
	public
	void
	storeLongVariable(int index,
					   long value)
	{
		if (index >= 0) {
			storeLongValue(this, index, value);
		}
	}

	/**
	 * The Reference goes through storeObjectVariable, whose toObject call unwraps it.
	 */
	@Override
	public
	void
	storeReferenceVariable(int index,
						   Reference value)
	{
		storeObjectVariable(index, value);
	}

	@Override
	public
	float
	loadFloatOperand(int index)
	{
		int value = loadIntOperand(index);
		return Float.intBitsToFloat(value);
	}

	@Override
	public
	int
	loadIntOperand(int index)
	{
		// The operand accessors turn a non-negative operand number into the negative frame index
		// first; operand 0 is the top of the stack.
		if (index >= 0) {
			return loadIntValue(this, operandToFrameIndex(index));
		}
		return 0;
	}

	@Override
	public
	double
	loadDoubleOperand(int index)
	{
		long value = loadLongOperand(index);
		return Double.longBitsToDouble(value);
	}

	@Override
	public
	long
	loadLongOperand(int index)
	{
		if (index >= 0) {
			return loadLongValue(this, operandToFrameIndex(index));
		}
		return 0;
	}

	@Override
	public
	Reference
	loadReferenceOperand(int index)
	{
		final Object value = loadObjectOperand(index);
		return (null == value) ? null : new JavaReference(value);
	}

	@Override
	public
	void
	storeFloatOperand(int index,
					  float value)
	{
		storeIntOperand(index, Float.floatToRawIntBits(value));
	}

	@Override
	public
	void
	storeIntOperand(int index,
					 int value)
	{
		if (index >= 0) {
			storeIntValue(this, operandToFrameIndex(index), value);
		}
	}

	@Override
	public
	void
	storeDoubleOperand(int index,
					   double value)
	{
		storeLongOperand(index, Double.doubleToRawLongBits(value));
	}

	@Override
	public
	void
	storeLongOperand(int index,
					  long value)
	{
		if (index >= 0) {
			storeLongValue(this, operandToFrameIndex(index), value);
		}
	}

	@Override
	public
	void
	storeReferenceOperand(int index,
						  Reference value)
	{
		storeObjectOperand(index, value);
	}

	@Override
	public
	boolean
	isReturned()
	{
		return isReturned(this);
	}

	/**
	 * For a primitive result, returnReference holds a ValueInfo tag naming the type and
	 * returnPrimitive holds the value bits. Void stores the VOID tag and its ordinal.
	 */
	@Override
	public
	void
	returnVoid()
	{
		returnReference = ValueInfo.VOID;
		returnPrimitive = ValueInfo.VOID.ordinal();
	}

	/**
	 * A false or zero result still reads as returned, because the tag in returnReference is
	 * non-null.
	 */
	@Override
	public
	void
	returnBoolean(boolean value)
	{
		returnReference = ValueInfo.BOOLEAN;
		returnPrimitive = (value ? 1 : 0);
	}

	@Override
	public
	void
	returnByte(byte value)
	{
		returnReference = ValueInfo.BYTE;
		returnPrimitive = value;
	}

	@Override
	public
	void
	returnChar(char value)
	{
		returnReference = ValueInfo.CHAR;
		returnPrimitive = value;
	}

	@Override
	public
	void
	returnShort(short value)
	{
		returnReference = ValueInfo.SHORT;
		returnPrimitive = value;
	}

	@Override
	public
	void
	returnInt(int value)
	{
		returnReference = ValueInfo.INT;
		returnPrimitive = value;
	}

	/**
	 * The float bits are sign-extended into the long, and returnFloat(FrameImpl) reads back only
	 * the low 32 bits.
	 */
	@Override
	public
	void
	returnFloat(float value)
	{
		returnReference = ValueInfo.FLOAT;
		returnPrimitive = Float.floatToRawIntBits(value);
	}

	@Override
	public
	void
	returnLong(long value)
	{
		returnReference = ValueInfo.LONG;
		returnPrimitive = value;
	}

	@Override
	public
	void
	returnDouble(double value)
	{
		returnReference = ValueInfo.DOUBLE;
		returnPrimitive = Double.doubleToRawLongBits(value);
	}

	@Override
	public
	void
	returnReference(Reference value)
	{
		returnObject(value);
	}

	/**
	 * Only a JavaException is converted to its Throwable and raised; any other ArmrException
	 * leaves the frame unchanged.
	 */
	@Override
	public
	void
	raiseException(ArmrException exception)
	{
		if (exception instanceof JavaException) {
			raiseException(((JavaException)exception).toThrowable());
		}
	}

	@Override
	public
	boolean
	loadBooleanVariable(int index)
	{
		int value = loadIntVariable(index);
		return (value != 0);
	}

	@Override
	public
	byte
	loadByteVariable(int index)
	{
		int value = loadIntVariable(index);
		return (byte)value;
	}

	@Override
	public
	short
	loadShortVariable(int index)
	{
		int value = loadIntVariable(index);
		return (short)value;
	}

	@Override
	public
	char
	loadCharVariable(int index)
	{
		int value = loadIntVariable(index);
		return (char)value;
	}

	@Override
	public
	Object
	loadObjectVariable(int index)
	{
		if (index >= 0) {
			return loadObjectValue(this, index);
		}
		return null;
	}

	@Override
	public
	String
	loadStringVariable(int index)
	{
		final Object value = loadObjectVariable(index);
		return (value instanceof String) ? (String)value : null;
	}

	@Override
	public
	void
	storeBooleanVariable(int index,
						 boolean value)
	{
		storeIntVariable(index, (value ? 1 : 0));
	}

	@Override
	public
	void
	storeByteVariable(int index,
					   byte value)
	{
		storeIntVariable(index, value);
	}

	@Override
	public
	void
	storeShortVariable(int index,
					   short value)
	{
		storeIntVariable(index, value);
	}

	@Override
	public
	void
	storeCharVariable(int index,
					   char value)
	{
		storeIntVariable(index, value);
	}

	/**
	 * A Reference that is not a JavaReference turns into SKIP, and the store is dropped.
	 */
	@Override
	public
	void
	storeObjectVariable(int index,
						final Object otherValue)
	{
		if (index >= 0) {
			final Object value = toObject(otherValue);
			if (value != ValueInfo.SKIP) {
				storeObjectValue(this, index, value);
			}
		}
	}

	@Override
	public
	void
	storeStringVariable(int index,
						 String value)
	{
		storeObjectVariable(index, value);
	}

	@Override
	public
	boolean
	loadBooleanOperand(int index)
	{
		int value = loadIntOperand(index);
		return (value != 0);
	}

	@Override
	public
	byte
	loadByteOperand(int index)
	{
		int value = loadIntOperand(index);
		return (byte)value;
	}

	@Override
	public
	short
	loadShortOperand(int index)
	{
		int value = loadIntOperand(index);
		return (short)value;
	}

	@Override
	public
	char
	loadCharOperand(int index)
	{
		int value = loadIntOperand(index);
		return (char)value;
	}

	@Override
	public
	Object
	loadObjectOperand(int index)
	{
		if (index >= 0) {
			return loadObjectValue(this, operandToFrameIndex(index));
		}
		return null;
	}

	@Override
	public
	String
	loadStringOperand(int index)
	{
		final Object value = loadObjectOperand(index);
		return (value instanceof String) ? (String)value : null;
	}

	@Override
	public
	void
	storeBooleanOperand(int index,
						boolean value)
	{
		storeIntOperand(index, (value ? 1 : 0));
	}

	@Override
	public
	void
	storeByteOperand(int index,
			byte value)
	{
		storeIntOperand(index, value);
	}

	@Override
	public
	void
	storeShortOperand(int index,
					  short value)
	{
		storeIntOperand(index, value);
	}

	@Override
	public
	void
	storeCharOperand(int index,
					 char value)
	{
		storeIntOperand(index, value);
	}

	@Override
	public
	void
	storeObjectOperand(int index,
					   final Object otherValue)
	{
		if (index >= 0) {
			final Object value = toObject(otherValue);
			if (value != ValueInfo.SKIP) {
				storeObjectValue(this, operandToFrameIndex(index), value);
			}
		}
	}

	@Override
	public
	void
	storeStringOperand(int index,
					   String value)
	{
		storeObjectOperand(index, value);
	}

	/**
	 * Stores the unwrapped object with OBJECT's ordinal. A SKIP value leaves any earlier result in
	 * place, while a null object still sets the ordinal.
	 */
	@Override
	public
	void
	returnObject(final Object otherValue)
	{
		final Object value = toObject(otherValue);
		if (value != ValueInfo.SKIP) {
			returnReference = value;
			returnPrimitive = ValueInfo.OBJECT.ordinal();
		}
	}

	@Override
	public
	void
	returnString(String value)
	{
		returnObject(value);
	}

	/**
	 * The ERROR ordinal sets a raised Throwable apart from one returned as an object. A null
	 * Throwable is ignored.
	 */
	@Override
	public
	void
	raiseException(Throwable value)
	{
		if (null != value) {
			returnReference = value;
			returnPrimitive = ValueInfo.ERROR.ordinal();
		}
	}

	@Override
	public
	Object
	loadThisVariable()
	{
		// The receiver is read from variable 0 only when HAS_THIS_REF_VARIABLE was set in
		// infoBits; otherwise the result is null.
		if ((infoBits & HAS_THIS_REF_VARIABLE)
			!= 0)
		{
			return loadObjectValue(this, 0);
		}
		return null;
	}

	@Override
	public
	Object
	loadThisOperand()
	{
		// Reads operand 0, the last slot, when HAS_THIS_REF_OPERAND is set.
		if ((infoBits & HAS_THIS_REF_OPERAND)
			!= 0)
		{
			return loadObjectValue(this, operandToFrameIndex(0));
		}
		return null;
	}

	@Override
	public
	void
	storeThisOperand(Object value)
	{
		if ((infoBits & HAS_THIS_REF_OPERAND)
			!= 0)
		{
			storeObjectOperand(0, value);
		}
	}

	@Override
	public
	boolean
	loadBooleanParam(int index)
	{
		// The param accessors map the parameter number through paramToSlot and then use the
		// variable accessors. So a parameter past the variables reads 0 or null, and writes to it
		// are ignored.
		return loadBooleanVariable(paramToSlot(this, index));
	}

	@Override
	public
	byte
	loadByteParam(int index)
	{
		return loadByteVariable(paramToSlot(this, index));
	}

	@Override
	public
	short
	loadShortParam(int index)
	{
		return loadShortVariable(paramToSlot(this, index));
	}

	@Override
	public
	char
	loadCharParam(int index)
	{
		return loadCharVariable(paramToSlot(this, index));
	}

	@Override
	public
	float
	loadFloatParam(int index)
	{
		return loadFloatVariable(paramToSlot(this, index));
	}

	@Override
	public
	int
	loadIntParam(int index)
	{
		return loadIntVariable(paramToSlot(this, index));
	}

	@Override
	public
	double
	loadDoubleParam(int index)
	{
		return loadDoubleVariable(paramToSlot(this, index));
	}

	@Override
	public
	long
	loadLongParam(int index)
	{
		return loadLongVariable(paramToSlot(this, index));
	}

	@Override
	public
	Object
	loadObjectParam(int index)
	{
		return loadObjectVariable(paramToSlot(this, index));
	}

	@Override
	public
	String
	loadStringParam(int index)
	{
		return loadStringVariable(paramToSlot(this, index));
	}

	@Override
	public
	void
	storeBooleanParam(int index,
					  boolean value)
	{
		storeBooleanVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeByteParam(int index,
				   byte value)
	{
		storeByteVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeShortParam(int index,
					short value)
	{
		storeShortVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeCharParam(int index,
				   char value)
	{
		storeCharVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeFloatParam(int index,
					float value)
	{
		storeFloatVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeIntParam(int index,
				  int value)
	{
		storeIntVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeDoubleParam(int index,
					 double value)
	{
		storeDoubleVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeLongParam(int index,
				   long value)
	{
		storeLongVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeObjectParam(int index,
					 Object value)
	{
		storeObjectVariable(paramToSlot(this, index), value);
	}

	@Override
	public
	void
	storeStringParam(int index,
			String value)
	{
		storeStringVariable(paramToSlot(this, index), value);
	}

	/**
	 * Low byte is the variable count, and bits 8 to 11 are the HAS_ flags; saveLong adds the
	 * two-slot flags as it runs.
	 */
	private char     infoBits;
	/**
	 * Parallel to primitiveValues, with the same length and slot numbering; holds objects or
	 * ValueInfo marks.
	 */
	private Object[] referenceValues;
	/**
	 * Holds int values, float bits, and the two halves of long or double values.
	 */
	private int[]    primitiveValues;
	                                     // contains also the error throwable
	private Object   returnReference;
	/**
	 * Holds the value bits of a primitive result, or OBJECT's or ERROR's ordinal for a returned
	 * object or thrown exception. inferType reuses it as a counter.
	 */
	private long    returnPrimitive;

}
