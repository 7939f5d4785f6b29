/*
 * Connects the PatchTrampoline entry points to the concrete frame and code-block classes. Every
 * method taking a frame casts it from Object to FrameImpl and forwards to the matching static
 * FrameImpl method, returning its result unchanged. Patch execution goes to
 * CodeBlockTrampoline.patch with the caller's timestamp; PatchRuleStorage sets that class's
 * timestamp on activate and deactivate. Frames come from allocFrameImpl, and the class holds no
 * state of its own.
 */
package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

/**
 * Implementation of the trampolines for patches, delegating to {@link FrameImpl}
 * and {@link CodeBlockTrampoline}.
 * 
 */
public final class PatchTrampolineImpl extends PatchTrampoline {
	/**
	 * Frames are typed Object at the PatchTrampoline boundary; an argument that is not a FrameImpl
	 * throws ClassCastException here, while null passes the cast.
	 */
	private static FrameImpl toFrame(Object frame) {
		return (FrameImpl) frame;
	}

	@Override
	public Object invokePatchImpl(Object frame, final long timestamp) throws Throwable {
		// The timestamp is forwarded as given; this class neither checks nor stores it.
		return CodeBlockTrampoline.patch(toFrame(frame), timestamp);
	}
	
	@Override
	protected Object allocFrameImpl(int infoBits, int variableExtraSize) {
		// infoBits and variableExtraSize reach FrameImpl untouched; their meaning is defined
		// there.
		return FrameImpl.allocFrame(infoBits, variableExtraSize);
	}
	
	// ------------------------------------------------------------------------
	// Stack/locals save operations
	// ------------------------------------------------------------------------

	@Override
	protected Object saveBooleanImpl(final boolean value, Object frame, final int index) {
		// Each save method writes one value at index into the frame and returns what FrameImpl
		// returns, typed Object; there is one method per primitive type plus one for references,
		// so no value is boxed on this path.
		return FrameImpl.saveBoolean(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveByteImpl(final byte value, Object frame, final int index) {
		return FrameImpl.saveByte(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveShortImpl(final short value, Object frame, final int index) {
		return FrameImpl.saveShort(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveCharImpl(final char value, Object frame, final int index) {
		return FrameImpl.saveChar(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveIntImpl(final int value, Object frame, final int index) {
		return FrameImpl.saveInt(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveFloatImpl(final float value, Object frame, final int index) {
		return FrameImpl.saveFloat(value, toFrame(frame), index);
	}
	
	@Override
	protected Object saveLongImpl(final long value, Object frame, final int index) {
		return FrameImpl.saveLong(value, toFrame(frame), index);
	}

	@Override
	protected Object saveDoubleImpl(final double value, Object frame, final int index) {
		return FrameImpl.saveDouble(value, toFrame(frame), index);
	}

	@Override
	protected Object saveReferenceImpl(final Object value, final Object frame, final int index) {
		return FrameImpl.saveReference(value, toFrame(frame), index);
	}
	
	// ------------------------------------------------------------------------
	// Stack/locals restore operations
	// ------------------------------------------------------------------------

	@Override
	protected boolean restoreBooleanImpl(final Object frame, final int index) {
		// Restore methods read the slot at index as the type in the method name, mirroring the
		// save methods above.
		return FrameImpl.restoreBoolean(toFrame(frame), index);
	}
	
	@Override
	protected byte restoreByteImpl(final Object frame, final int index) {
		return FrameImpl.restoreByte(toFrame(frame), index);
	}
	
	@Override
	protected char restoreCharImpl(final Object frame, final int index) {
		return FrameImpl.restoreChar(toFrame(frame), index);
	}
	
	@Override
	protected short restoreShortImpl(final Object frame, final int index) {
		return FrameImpl.restoreShort(toFrame(frame), index);
	}

	@Override
	protected int restoreIntImpl(final Object frame, final int index) {
		return FrameImpl.restoreInt(toFrame(frame), index);
	}
	
	@Override
	protected float restoreFloatImpl(final Object frame, final int index) {
		return FrameImpl.restoreFloat(toFrame(frame), index);
	}
	
	@Override
	protected long restoreLongImpl(final Object frame, final int index) {
		return FrameImpl.restoreLong(toFrame(frame), index);
	}
	
	@Override
	protected double restoreDoubleImpl(final Object frame, final int index) {
		return FrameImpl.restoreDouble(toFrame(frame), index);
	}

	@Override
	protected Object restoreReferenceImpl(final Object frame, final int index) {
		return FrameImpl.restoreReference(toFrame(frame), index);
	}

	@Override
	protected String restoreStringImpl(Object frame, int index) {
		// Strings have their own restore entry point, typed String rather than Object.
		return FrameImpl.restoreString(toFrame(frame), index);
	}

	@Override
	protected boolean returnBooleanImpl(final Object frame) {
		// The return methods take no index: they read the frame's result, again with one method
		// per type.
		return FrameImpl.returnBoolean(toFrame(frame));
	}

	@Override
	protected byte returnByteImpl(final Object frame) {
		return FrameImpl.returnByte(toFrame(frame));
	}

	@Override
	protected short returnShortImpl(final Object frame) {
		return FrameImpl.returnShort(toFrame(frame));
	}

	@Override
	protected char returnCharImpl(final Object frame) {
		return FrameImpl.returnChar(toFrame(frame));
	}

	@Override
	protected int returnIntImpl(final Object frame) {
		return FrameImpl.returnInt(toFrame(frame));
	}

	@Override
	protected float returnFloatImpl(final Object frame) {
		return FrameImpl.returnFloat(toFrame(frame));
	}

	@Override
	protected long returnLongImpl(final Object frame) {
		return FrameImpl.returnLong(toFrame(frame));
	}

	@Override
	protected double returnDoubleImpl(final Object frame) {
		return FrameImpl.returnDouble(toFrame(frame));
	}

	@Override
	protected Object returnReferenceImpl(final Object frame) {
		return FrameImpl.returnReference(toFrame(frame));
	}

	@Override
	protected String returnStringImpl(final Object frame) {
		return FrameImpl.returnString(toFrame(frame));
	}
	
	@Override
	protected boolean isReturnedImpl(final Object frame) {
		// Forwards the frame-level query to FrameImpl.isReturned with the same cast as the other
		// methods.
		return FrameImpl.isReturned(toFrame(frame));
	}

	@Override
	protected Object inferVariableImpl(Object frame, final int localVarIndex) {
		// The two infer methods and inferenceImpl also forward with the frame cast; one looks up
		// by local variable index, the other by Class.
		return FrameImpl.inferVariable(toFrame(frame), localVarIndex);
	}

	@Override
	protected Object inferTypeImpl(Object frame, final Class inferredType) {
		return FrameImpl.inferType(toFrame(frame), inferredType);
	}

	@Override
	protected int inferenceImpl(Object frame) {
		return FrameImpl.inference(toFrame(frame));
	}

	@Override
	protected boolean isErrorImpl(Throwable throwable, String errorClass) {
		// The only method without a frame: the Throwable and the class name string go straight to
		// FrameImpl.isError.
		return FrameImpl.isError(throwable, errorClass);
	}
}
