/*
 * Implements the string hooks for tainting, which work on the raw internals of String,
 * StringBuilder and StringBuffer. It computes a String's hash from its internal value array and
 * stores it in the string's hash field, and it passes tainted hashes to the TaintStore. When it
 * grows or trims builder and buffer arrays, it carries the trailing two chars or four bytes, which
 * hold the taint index, over to the end of the new array. initTaintingTrampolines is the entry
 * point: it initializes the trace cache, builds the instance in initialize (IBM check, module
 * opening, warm-up, then class redefinition), and runs the self tests. When testing is on, the
 * validation helpers check, before each expansion, that the count has not reached that reserved
 * tail.
 */
package valvirel.core.tainting;

import static valvirel.core.tainting.TaintClasses.STRING_BUILDER_CLASS;
import static valvirel.core.tainting.TaintDebugger.TEST_TAINTING;
import static valvirel.core.utils.StringInternals.CHAR_CODED_STRING_BUFFER;
import static valvirel.core.utils.StringInternals.CHAR_CODED_STRING_BUILDER;
import static valvirel.core.utils.StringInternals.STRING_BUFFER_CAPACITY_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_BUFFER_COUNT_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_BUFFER_VALUE_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_BUILDER_CAPACITY_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_BUILDER_COUNT_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_BUILDER_VALUE_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_COUNT_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_HASH_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_OFFSET_OFFSET;
import static valvirel.core.utils.StringInternals.STRING_VALUE_OFFSET;
import static valvirel.core.utils.StringInternals.getByteValue;
import static valvirel.core.utils.StringInternals.getCoder;
import static valvirel.core.utils.StringInternals.getUtf16Char;
import static valvirel.core.utils.StringInternals.isUtf16Coded;
import static valvirel.core.utils.UnsafeUtils.getInt;
import static valvirel.core.utils.UnsafeUtils.getObject;
import static valvirel.core.utils.UnsafeUtils.putInt;
import static valvirel.core.utils.UnsafeUtils.putObject;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import valvirel.core.Messages;
import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ToStringSupport;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ClassLoaderUtils;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.StringInternals;

/**
 * Trampoline implementation that supports tainting.
 */
public class TaintTrampolineImpl extends TaintTrampoline {

    /**
     * Upper bound on array lengths from the growth helpers, above which the huge-capacity rules
     * apply; for byte arrays it is shifted right by the coder, so the limit counts chars.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * True only when the self test is enabled and the taint store uses capacity expansion; each
     * expansion then checks the builder's count before anything is written.
     */
    private final boolean testExpandCapacity;

    private final TaintStore taintStore;

    // hashCode *******************************************************************************************************

    /**
     * Computes the hash code of the string from its internal value, depending on how the string is coded.
     */
    static int computeHashCode(String string) {
        // CHAR_CODED_STRING is a static layout flag, so char-backed runtimes skip the per-string
        // coder check. All three paths use h = 31 * h + c, so "ab" gives 97 * 31 + 98 = 3105
        // whichever path runs.
        if (StringInternals.CHAR_CODED_STRING) {
            return charHashCode(string);
        }

        if (StringInternals.isLatin1Coded(string)) {
            return latin1HashCode(string);
        }
        else {
            return utf16HashCode(string);
        }
    }

    private static int charHashCode(String string) {
        final char value[] = (char[]) getObject(string, STRING_VALUE_OFFSET);
        // A negative field offset means the runtime has no offset or count field, so the hash
        // covers the whole array; otherwise it covers value[offset .. offset + count).
        int offset = STRING_OFFSET_OFFSET < 0 ? 0 : getInt(string, STRING_OFFSET_OFFSET);
        int count = STRING_COUNT_OFFSET < 0 ? value.length : offset + getInt(string, STRING_COUNT_OFFSET);

        int h = 0;
        int off = offset;
        int len = count;
        for (int i = off; i < len; i++) {
            h = 31 * h + value[i];
        }

        return h;
    }

    private static int latin1HashCode(String string) {
        byte[] value = getByteValue(string);
        int h = 0;
        for (byte v : value) {
            // Masking with 0xff makes Latin-1 chars 128..255 add as positive values instead of
            // negative bytes.
            h = 31 * h + (v & 0xff);
        }

        return h;
    }

    private static int utf16HashCode(String string) {
        byte[] value = StringInternals.getByteValue(string);
        int h = 0;
        // Each UTF-16 char takes two bytes, so a 10-byte array holds 5 chars; getUtf16Char reads
        // char i from its pair.
        int count = value.length >> 1;
        for (int i = 0; i < count; i++) {
            h = 31 * h + getUtf16Char(value, i);
        }
        return h;
    }

    @Override
    protected final int hashCodeImpl(String string) {
        int h = TaintTrampolineImpl.computeHashCode(string);

        // The computed value is written straight into the string's own hash field through its raw
        // offset, a hash of 0 included.
        putInt(string, STRING_HASH_OFFSET, h);

        return h;
    }

    @Override
    protected final int taintedHashCode(String string, int hash) {
        return taintStore.hashCode(string, hash);
    }

    // expandCapacity *************************************************************************************************

    @Override
    protected final void expandCapacityImpl(Object object, char[] oldValue, int minimumCapacity) {
        // Runs before any write, so the check sees the count and array as they were when expansion
        // was requested.
        if (testExpandCapacity) {
            testCacheIndexValues(object);
        }

        int oldCapacity = oldValue.length;
        int newCapacity = newCapacityChar(oldCapacity, minimumCapacity);
        char[] newValue = Arrays.copyOf(oldValue, newCapacity);
        // The last two chars are taint index slots; Arrays.copyOf would leave them mid-array, so
        // they are moved to the new end. Example: length 16, minimum 17 gives 36, and
        // oldValue[14..15] go to newValue[34..35]. An old array shorter than 2, or growth under 2,
        // skips the move.
        if (oldCapacity >= 2 && newCapacity - oldCapacity >= 2) {
            newValue[newCapacity - 2] = oldValue[oldCapacity - 2];
            newValue[newCapacity - 1] = oldValue[oldCapacity - 1];

            if (TEST_TAINTING) {
                TaintDebugger.testExpansion(oldValue, newValue);
            }
        }

        long valueOffset;
        long capacityOffset;

        // Any class other than StringBuilder is handled with the StringBuffer offsets.
        if (object.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = STRING_BUILDER_VALUE_OFFSET;
            capacityOffset = STRING_BUILDER_CAPACITY_OFFSET;
        }
        else {
            valueOffset = STRING_BUFFER_VALUE_OFFSET;
            capacityOffset = STRING_BUFFER_CAPACITY_OFFSET;
        }

        putObject(object, valueOffset, newValue);
        // Long.MIN_VALUE is treated as "no capacity field", so only layouts that have one get it
        // set to the new length.
        if (capacityOffset != Long.MIN_VALUE) {
            putInt(object, capacityOffset, newCapacity);
        }
    }

    static int newCapacityChar(int oldValueLength, int minimumCapacity) {
        // Doubles and adds 2, plus 2 more for the taint tail; a result below minimum + 2 becomes
        // minimum + 2. Example: length 16 with minimum 17 gives 36, and with minimum 50 gives 52.
        // A non-positive result (int overflow) or one above MAX_ARRAY_SIZE goes to
        // hugeCapacityChar.
        int newCapacity = oldValueLength * 2 + 2 + 2;
        if (newCapacity - minimumCapacity < 2) {
            newCapacity = minimumCapacity + 2;
        }
        return newCapacity > 0 && MAX_ARRAY_SIZE - newCapacity >= 0 ? newCapacity : hugeCapacityChar(minimumCapacity);
    }

    private static int hugeCapacityChar(int minimumCapacity) {
        // Only a negative minimum, as left by an overflowed length sum, makes this difference
        // negative and throws; otherwise the larger of the minimum and MAX_ARRAY_SIZE is returned.
        if (Integer.MAX_VALUE - minimumCapacity < 0) { // overflow
            throw new OutOfMemoryError();
        }
        return (minimumCapacity > MAX_ARRAY_SIZE)
                ? minimumCapacity : MAX_ARRAY_SIZE;
    }

    @SuppressWarnings("SameParameterValue")
    private static int hugeCapacityByte(byte coder, int minimumCapacity) {
        // Same rules as hugeCapacityChar, but with both limits shifted right by the coder, so with
        // coder 1 they count two-byte chars.
        int maxArraySize = MAX_ARRAY_SIZE >> coder;

        if (((Integer.MAX_VALUE >> coder) - minimumCapacity) < 0) { // overflow
            throw new OutOfMemoryError();
        }
        return (minimumCapacity > maxArraySize)
                ? minimumCapacity : maxArraySize;
    }

    static int newCapacityByte(int oldValueLength, byte coder, int minimumCapacity) {
        // Works in chars. The byte length is shifted down by the coder, and d = 4 >> coder
        // reserves four bytes either way (4 Latin-1 or 2 UTF-16 chars). Example: 40 bytes with
        // coder 1 is 20 chars, so 20 * 2 + 2 + 2 = 44 chars, which the caller shifts back to 88
        // bytes.
        int oll = oldValueLength >> coder;
        int d = 4 >> coder;
        int newCapacity = oll * 2 + 2 + d;
        if (newCapacity - minimumCapacity < d) {
            newCapacity = minimumCapacity + d;
        }
        return newCapacity > 0 && ((MAX_ARRAY_SIZE >> coder) - newCapacity) >= 0 ?
                newCapacity :
                hugeCapacityByte(coder, minimumCapacity);
    }

    @Override
    protected final void expandCapacityImpl(Object object, byte[] oldValue, byte coder, int minimumCapacity) {
        if (testExpandCapacity) {
            testCacheIndexValues(object);
        }

        int oldCapacity = oldValue.length;
        int newCapacity = newCapacityByte(oldCapacity, coder, minimumCapacity) << coder;
        byte[] newValue = Arrays.copyOf(oldValue, newCapacity);
        // Moves the four trailing taint index bytes to the new end, under the same size guards as
        // the char version.
        if (oldCapacity >= 4 && newCapacity - oldCapacity >= 4) {
            newValue[newCapacity - 4] = oldValue[oldCapacity - 4];
            newValue[newCapacity - 3] = oldValue[oldCapacity - 3];
            newValue[newCapacity - 2] = oldValue[oldCapacity - 2];
            newValue[newCapacity - 1] = oldValue[oldCapacity - 1];

            if (TEST_TAINTING) {
                TaintDebugger.testExpansion(oldValue, newValue);
            }
        }

        long valueOffset;

        if (object.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = STRING_BUILDER_VALUE_OFFSET;
        }
        else {
            valueOffset = STRING_BUFFER_VALUE_OFFSET;
        }

        // Only the value array is replaced here; no capacity field is written in the byte layout.
        putObject(object, valueOffset, newValue);
    }

    // trimToSize *****************************************************************************************************

    @Override
    protected final void trimToSizeImpl(Object object) {
        if (CHAR_CODED_STRING_BUILDER) {
            trimToSizeChar(object);
        }
        else {
            trimToSizeByte(object);
        }
    }

    private static final void trimToSizeByte(Object object) {
        long valueOffset;
        long countOffset;
        byte coder;

        if (object.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = STRING_BUILDER_VALUE_OFFSET;
            countOffset = STRING_BUILDER_COUNT_OFFSET;
            coder = getCoder((StringBuilder) object);
        }
        else {
            valueOffset = STRING_BUFFER_VALUE_OFFSET;
            countOffset = STRING_BUFFER_COUNT_OFFSET;
            coder = getCoder((StringBuffer) object);
        }

        // count is in chars, so the coder shift turns it into bytes, and 4 bytes are added for the
        // tail. Example: 5 UTF-16 chars give 10 + 4 = 14, so with a 40-byte array, bytes 36..39
        // move to 10..13.
        int count = getInt(object, countOffset) << coder;
        byte[] oldValue = (byte[]) getObject(object, valueOffset);

        // keep room for the trailing taint index elements
        count += 4;
        int oldCapacity = oldValue.length;
        // Only shrinks; an array already no longer than count plus tail is left in place.
        if (count < oldCapacity) {
            byte[] newValue = Arrays.copyOf(oldValue, count);

            newValue[count - 4] = oldValue[oldCapacity - 4];
            newValue[count - 3] = oldValue[oldCapacity - 3];
            newValue[count - 2] = oldValue[oldCapacity - 2];
            newValue[count - 1] = oldValue[oldCapacity - 1];

            putObject(object, valueOffset, newValue);
        }
    }

    private static final void trimToSizeChar(Object object) {
        long valueOffset;
        long countOffset;
        long capacityOffset;

        if (object.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = STRING_BUILDER_VALUE_OFFSET;
            countOffset = STRING_BUILDER_COUNT_OFFSET;
            capacityOffset = STRING_BUILDER_CAPACITY_OFFSET;
        }
        else {
            valueOffset = STRING_BUFFER_VALUE_OFFSET;
            countOffset = STRING_BUFFER_COUNT_OFFSET;
            capacityOffset = STRING_BUFFER_CAPACITY_OFFSET;
        }

        int count = getInt(object, countOffset);
        char[] oldValue = (char[]) getObject(object, valueOffset);

        // keep room for the trailing taint index elements
        count += 2;
        int oldCapacity = oldValue.length;
        // Same as the byte variant, but with a two-char tail; the capacity field, where present,
        // is set to the trimmed length.
        if (count < oldCapacity) {
            char[] newValue = Arrays.copyOf(oldValue, count);

            newValue[count - 2] = oldValue[oldCapacity - 2];
            newValue[count - 1] = oldValue[oldCapacity - 1];

            putObject(object, valueOffset, newValue);
            if (capacityOffset != Long.MIN_VALUE) {
                putInt(object, capacityOffset, count);
            }
        }
    }

    // toString *******************************************************************************************************

    @Override
    protected final String toStringImpl(Object object) {
        return ToStringSupport.toString(object);
    }

    // setup **********************************************************************************************************

    private static TaintTrampolineImpl initialize(Instrumentation instrumentation,
                                                  TaintStore taintStore,
                                                  Class<?>[] taintedClasses) throws Exception {

        BuiltInSelfTest builtInSelfTest = BuiltInSelfTest.TAINTING;

        // The IBM check runs first, so a JVM with compressed strings throws before any trampoline
        // or module change is made.
        if (JREInfo.getHostInfo().isIBM()) {
            checkIbmCompatibility();
        }

        boolean enabled = builtInSelfTest.isEnabled();
        // Capacity checks are tied to the self test; the constructor also requires the test mode
        // flag.
        boolean expandCapacity = enabled && taintStore.getTaintCapabilities().usesCapacityExpansion();
        TaintTrampolineImpl result = new TaintTrampolineImpl(expandCapacity, enabled, taintStore);

        if (JREInfo.getHostInfo().isJava21Plus()) {
            // open jdk.internal.misc of java.base to the module of the trampoline base class
            ModuleSupport.addOpensToModule(instrumentation, ModuleSupport.getModule("java.base"),
                    ModuleSupport.getModuleForClass(TaintTrampolineImpl.class.getSuperclass()), "jdk.internal.misc");
        }

        // Redefinition needs both capacity expansion and an Instrumentation instance; without
        // either, no transformer is added and the classes keep their definitions.
        if (taintStore.getTaintCapabilities().usesCapacityExpansion() && instrumentation != null) {
            warmupTaintedMethods(result);
            recompileTaintedClasses(instrumentation, taintedClasses);
        }

        return result;
    }

    /**
     * Initialize taint trampolines.
     *
     * @throws Exception {@code Exception} if the trampoline cannot be initialized
     */
    public static TaintTrampolineImpl initTaintingTrampolines(Instrumentation instrumentation,
                                                              TaintingOptions taintingOptions,
                                                              TaintStore taintStore,
                                                              Class<?>[] taintingClasses) throws Exception {

        // The trace cache is set up before the trampoline exists, and the self tests run only
        // after setup is complete.
        ObjectHeaderTraceCache.initialize(taintingOptions);

        TaintTrampolineImpl trampolineImpl = TaintTrampolineImpl.initialize(instrumentation, taintStore, taintingClasses);

        try {
            // Any Throwable from the self tests, errors included, is caught and handed to
            // BuiltInSelfTest.TAINTING.fail rather than propagating from here.
            CoreClassTaintingSelfTest.runSelfTests(taintStore);
        }
        catch (Throwable throwable) {
            BuiltInSelfTest.TAINTING.fail(throwable);
        }

        if (TaintDebugger.TEST_TAINTING) {
            // instantiate the test trampolines
            new TestStringTrampolineImpl();
            new TestStringBufferTrampolineImpl();
            new TestStringBuilderTrampolineImpl();

            if (JREInfo.getHostInfo().isJava9Plus()) {
                new TestStringConcatFactoryTrampolineImpl();
            }
        }

        return trampolineImpl;
    }

    // constructors ***************************************************************************************************

    private TaintTrampolineImpl(boolean testExpandCapacity, boolean testMode, TaintStore taintStore) {
        // The super constructor receives the 32-bit mask from NoMetadataTaintStore and the test
        // flag.
        super(NoMetadataTaintStore.MAGIC_32_BIT_MASK, testMode);

        this.testExpandCapacity = testExpandCapacity && testMode;
        this.taintStore = taintStore;
    }

    // helpers ********************************************************************************************************

    private static void recompileTaintedClasses(Instrumentation instrumentation, Class<?>[] taintingClassesRegistry)
            throws ClassNotFoundException, UnmodifiableClassException {

        ClassDefinition[] defs = new ClassDefinition[taintingClassesRegistry.length];
        for (int i = 0; i < defs.length; i++) {
            Class<?> clazz = taintingClassesRegistry[i];
            // Each listed class is paired with its JRE class file bytes; the declared exceptions
            // propagate through initialize to the caller of initTaintingTrampolines.
            byte[] cachedBytes = ClassLoaderUtils.getJREClassFile(clazz);
            defs[i] = new ClassDefinition(clazz, cachedBytes);
        }

        // The transformer is registered before redefineClasses, so the redefinition's bytes pass
        // through it; its ClassMatcher is built from the same class list.
        instrumentation.addTransformer(new ExpandCapacityClassTransformer(new ClassMatcher(taintingClassesRegistry)));
        instrumentation.redefineClasses(defs);
    }

    private static void warmupTaintedMethods(TaintTrampolineImpl taintTrampoline) {
        // calls each capacity related method once before the classes are redefined
        taintTrampoline.hashCodeImpl("value");
        // A new builder of capacity 16 receives each grown array and is then trimmed. In the byte
        // variant with coder 0, it grows to 16 * 2 + 2 + 4 = 38 bytes, then a count of 0 plus the
        // 4-byte tail trims it to 4.
        StringBuilder warmup = new StringBuilder(16);

        // Java 9+ builders keep bytes plus a coder, so the byte overload is warmed; older ones use
        // the char overload.
        if (JREInfo.getHostInfo().isJava9Plus()) {
            taintTrampoline.expandCapacityImpl(warmup, new byte[warmup.capacity()], (byte) (isUtf16Coded(warmup) ? 1 : 0), warmup.capacity());
        }
        else {
            taintTrampoline.expandCapacityImpl(warmup, new char[warmup.capacity()], warmup.capacity());
        }

        taintTrampoline.trimToSizeImpl(warmup);
    }

    // validations ****************************************************************************************************

    private static void selfTestFailed(String... args) {
        int totalLength = 0;
        for (String arg : args) {
            // Each null adds the four chars of "null", each other arg its own length; for ("a",
            // null) the array is 5 chars and holds "anull".
            totalLength += (arg == null) ? 4 : arg.length();
        }

        char[] arr = new char[totalLength];
        int offset = 0;
        for (String arg : args) {
            if (arg == null) {
                arr[offset++] = 'n';
                arr[offset++] = 'u';
                arr[offset++] = 'l';
                arr[offset++] = 'l';
            } else {
                int length = arg.length();
                arg.getChars(0, length, arr, offset);
                offset += length;
            }
        }

        String message = new String(arr);
        // After reporting to the self test and the console logger, it always throws, so no caller
        // runs past a detected corruption.
        BuiltInSelfTest.TAINTING.failIfEnabled(message);
        ConsoleLogger.getInstance().severe(Messages.TAINTING_SELF_TEST_FAILURE);
        throw new UnsupportedOperationException(Messages.TAINTING_SELF_TEST_FAILURE);
    }

    /**
     * Only StringBuilder and StringBuffer pass; any other type fails the TAINTING self test with
     * "Invalid type".
     */
    static void testCacheIndexValues(Object object) {
        if (object instanceof StringBuilder) {
            testCacheIndexValuesForStringBuilder((StringBuilder) object);
        }
        else if (object instanceof StringBuffer) {
            testCacheIndexValuesForStringBuffer((StringBuffer) object);
        }
        else {
            BuiltInSelfTest.TAINTING.fail("Invalid type");
        }
    }

    private static void testCacheIndexValuesForStringBuilder(StringBuilder object) {
        int valueLength = Array.getLength(getObject(object, STRING_BUILDER_VALUE_OFFSET));
        int count = getInt(object, STRING_BUILDER_COUNT_OFFSET);

        int taintedElements = CHAR_CODED_STRING_BUILDER ? 2 : 4;
        // The last taintedElements slots are reserved, so count must stay at or below valueLength
        // - taintedElements. Example: a 20-char array reserves 2, so count 19 fails. Arrays
        // shorter than the tail are not checked.
        if (valueLength >= taintedElements && count > (valueLength - taintedElements)) {
            selfTestFailed("StringBuilder expand capacity corruption",
                    " valueLength=", Integer.toString(valueLength),
                    " count=", Integer.toString(count),
                    " taintedElements=", Integer.toString(taintedElements),
                    " value=" + object.toString());
        }
    }

    private static void testCacheIndexValuesForStringBuffer(StringBuffer object) {
        int valueLength = Array.getLength(getObject(object, STRING_BUFFER_VALUE_OFFSET));
        int count = getInt(object, STRING_BUFFER_COUNT_OFFSET);

        // Same check as for StringBuilder, using the StringBuffer offsets and its own layout flag.
        int taintedElements = CHAR_CODED_STRING_BUFFER ? 2 : 4;
        if (valueLength >= taintedElements && count > (valueLength - taintedElements)) {
            selfTestFailed("StringBuffer expand capacity corruption",
                    " valueLength=", Integer.toString(valueLength),
                    " count=", Integer.toString(count),
                    " taintedElements=", Integer.toString(taintedElements),
                    " value=" + object.toString());
        }
    }

    private static void checkIbmCompatibility() {
        // Any failure to find or read the J9 flag, such as a missing class or field, leaves it
        // false and lets setup continue.
        boolean j9StringCompressionEnabled = false;
        try {
            Class<?> j9Clazz = Class.forName("com.ibm.oti.vm.VM");
            Field j9StringCompressionEnabledField =
                    j9Clazz.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
            j9StringCompressionEnabledField.setAccessible(true);
            j9StringCompressionEnabled = j9StringCompressionEnabledField.getBoolean(null);
        }
        catch (Throwable ignore) {
            // no-op
        }

        if (j9StringCompressionEnabled) {
            // IBM's compressed strings are not supported
            throw new UnsupportedOperationException(Messages.STRING_COMPRESSION_ENABLED);
        }
    }
}
