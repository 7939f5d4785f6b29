package valvirel.core.trampolines;

/**
 * Entry points of the code the patch rules inject: frame save/restore, patch invocation and returns.
 */
public abstract class PatchTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = PatchTrampoline.class.getName().replace('.', '/');

    private static PatchTrampoline impl;

    protected PatchTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object invokePatchImpl(Object frame, long timestamp) throws Throwable;

    protected abstract Object allocFrameImpl(int infoBits, int variableExtraSize);

    protected abstract Object saveBooleanImpl(boolean value, Object frame, int index);

    protected abstract Object saveByteImpl(byte value, Object frame, int index);

    protected abstract Object saveShortImpl(short value, Object frame, int index);

    protected abstract Object saveCharImpl(char value, Object frame, int index);

    protected abstract Object saveIntImpl(int value, Object frame, int index);

    protected abstract Object saveFloatImpl(float value, Object frame, int index);

    protected abstract Object saveLongImpl(long value, Object frame, int index);

    protected abstract Object saveDoubleImpl(double value, Object frame, int index);

    protected abstract Object saveReferenceImpl(Object value, Object frame, int index);

    protected abstract boolean restoreBooleanImpl(Object frame, int index);

    protected abstract byte restoreByteImpl(Object frame, int index);

    protected abstract char restoreCharImpl(Object frame, int index);

    protected abstract short restoreShortImpl(Object frame, int index);

    protected abstract int restoreIntImpl(Object frame, int index);

    protected abstract float restoreFloatImpl(Object frame, int index);

    protected abstract long restoreLongImpl(Object frame, int index);

    protected abstract double restoreDoubleImpl(Object frame, int index);

    protected abstract Object restoreReferenceImpl(Object frame, int index);

    protected abstract String restoreStringImpl(Object frame, int index);

    protected abstract boolean returnBooleanImpl(Object frame);

    protected abstract byte returnByteImpl(Object frame);

    protected abstract short returnShortImpl(Object frame);

    protected abstract char returnCharImpl(Object frame);

    protected abstract int returnIntImpl(Object frame);

    protected abstract float returnFloatImpl(Object frame);

    protected abstract long returnLongImpl(Object frame);

    protected abstract double returnDoubleImpl(Object frame);

    protected abstract Object returnReferenceImpl(Object frame);

    protected abstract String returnStringImpl(Object frame);

    protected abstract boolean isReturnedImpl(Object frame);

    protected abstract Object inferVariableImpl(Object frame, int localVarIndex);

    protected abstract Object inferTypeImpl(Object frame, Class inferredType);

    protected abstract int inferenceImpl(Object frame);

    protected abstract boolean isErrorImpl(Throwable throwable, String errorClass);

    public static Object invokePatch(Object frame, long timestamp) throws Throwable {
        return impl.invokePatchImpl(frame, timestamp);
    }

    public static Object allocFrame(int infoBits, int variableExtraSize) {
        return impl.allocFrameImpl(infoBits, variableExtraSize);
    }

    public static Object saveBoolean(boolean value, Object frame, int index) {
        return impl.saveBooleanImpl(value, frame, index);
    }

    public static Object saveByte(byte value, Object frame, int index) {
        return impl.saveByteImpl(value, frame, index);
    }

    public static Object saveShort(short value, Object frame, int index) {
        return impl.saveShortImpl(value, frame, index);
    }

    public static Object saveChar(char value, Object frame, int index) {
        return impl.saveCharImpl(value, frame, index);
    }

    public static Object saveInt(int value, Object frame, int index) {
        return impl.saveIntImpl(value, frame, index);
    }

    public static Object saveFloat(float value, Object frame, int index) {
        return impl.saveFloatImpl(value, frame, index);
    }

    public static Object saveLong(long value, Object frame, int index) {
        return impl.saveLongImpl(value, frame, index);
    }

    public static Object saveDouble(double value, Object frame, int index) {
        return impl.saveDoubleImpl(value, frame, index);
    }

    public static Object saveReference(Object value, Object frame, int index) {
        return impl.saveReferenceImpl(value, frame, index);
    }

    public static boolean restoreBoolean(Object frame, int index) {
        return impl.restoreBooleanImpl(frame, index);
    }

    public static byte restoreByte(Object frame, int index) {
        return impl.restoreByteImpl(frame, index);
    }

    public static char restoreChar(Object frame, int index) {
        return impl.restoreCharImpl(frame, index);
    }

    public static short restoreShort(Object frame, int index) {
        return impl.restoreShortImpl(frame, index);
    }

    public static int restoreInt(Object frame, int index) {
        return impl.restoreIntImpl(frame, index);
    }

    public static float restoreFloat(Object frame, int index) {
        return impl.restoreFloatImpl(frame, index);
    }

    public static long restoreLong(Object frame, int index) {
        return impl.restoreLongImpl(frame, index);
    }

    public static double restoreDouble(Object frame, int index) {
        return impl.restoreDoubleImpl(frame, index);
    }

    public static Object restoreReference(Object frame, int index) {
        return impl.restoreReferenceImpl(frame, index);
    }

    public static String restoreString(Object frame, int index) {
        return impl.restoreStringImpl(frame, index);
    }

    public static boolean returnBoolean(Object frame) {
        return impl.returnBooleanImpl(frame);
    }

    public static byte returnByte(Object frame) {
        return impl.returnByteImpl(frame);
    }

    public static short returnShort(Object frame) {
        return impl.returnShortImpl(frame);
    }

    public static char returnChar(Object frame) {
        return impl.returnCharImpl(frame);
    }

    public static int returnInt(Object frame) {
        return impl.returnIntImpl(frame);
    }

    public static float returnFloat(Object frame) {
        return impl.returnFloatImpl(frame);
    }

    public static long returnLong(Object frame) {
        return impl.returnLongImpl(frame);
    }

    public static double returnDouble(Object frame) {
        return impl.returnDoubleImpl(frame);
    }

    public static Object returnReference(Object frame) {
        return impl.returnReferenceImpl(frame);
    }

    public static String returnString(Object frame) {
        return impl.returnStringImpl(frame);
    }

    public static boolean isReturned(Object frame) {
        return impl.isReturnedImpl(frame);
    }

    public static Object inferVariable(Object frame, int localVarIndex) {
        return impl.inferVariableImpl(frame, localVarIndex);
    }

    public static Object inferType(Object frame, Class inferredType) {
        return impl.inferTypeImpl(frame, inferredType);
    }

    public static int inference(Object frame) {
        return impl.inferenceImpl(frame);
    }

    public static boolean isError(Throwable throwable, String errorClass) {
        return impl.isErrorImpl(throwable, errorClass);
    }
}
