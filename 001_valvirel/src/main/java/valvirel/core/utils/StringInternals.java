package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;

import valvirel.core.Messages;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.tainting.TaintDebugger;

/// <summary>
/// Utility methods that isolate platform-specific access to java.lang.String, StringBuilder and StringBuffer internals.
/// Note: the terminology follows the Java 9+ compact strings implementation.
/// A 'latin1' coded byte[] stores one byte per char; a 'utf16' coded byte[] stores two bytes per char.
/// </summary>
public final class StringInternals {

    /// Whether java.lang.String only has the instance fields known to this class (Java 9+ only).
    private final static boolean ALLOC_UTF16_STRINGS;

    /// <summary>
    /// Offset of the <b>String.offset</b> field.
    /// </summary>
    public static final long STRING_OFFSET_OFFSET;

    /// <summary>
    /// Offset of the <b>String.count</b> field.
    /// </summary>
    public static final long STRING_COUNT_OFFSET;

    /// <summary>
    /// Offset of the <b>String.hash</b> field, or failing that, of the <b>String.hashCode</b> field.
    /// </summary>
    public static final long STRING_HASH_OFFSET;
    
    /// <summary>
    /// Offset of the <b>String.value</b> field.
    /// </summary>
    public static final long STRING_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(String.class, "value");

    /// <summary>
    /// Offset of the <b>StringBuilder.value</b> field.
    /// </summary>
    public static final long STRING_BUILDER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class, "value");

    /// <summary>
    /// Offset of the <b>StringBuilder.count</b> field.
    /// </summary>
    public static final long STRING_BUILDER_COUNT_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class, "count");

    /// <summary>
    /// Offset of the <b>StringBuilder.capacity</b> field.
    /// </summary>
    public static final long STRING_BUILDER_CAPACITY_OFFSET;

    /// <summary>
    /// Offset of the <b>StringBuffer.value</b> field.
    /// </summary>
    public static final long STRING_BUFFER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class, "value");

    /// <summary>
    /// Offset of the <b>StringBuffer.count</b> field.
    /// </summary>
    public static final long STRING_BUFFER_COUNT_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class, "count");

    /// <summary>
    /// Offset of the <b>StringBuffer.capacity</b> field.
    /// </summary>
    public static final long STRING_BUFFER_CAPACITY_OFFSET;

    /// <summary>
    /// Offset of the <b>String.coder</b> field. <b>Long.MIN_VALUE if the field does not exist.</b>
    /// </summary>
    public static final long STRING_CODER_OFFSET;

    /// <summary>
    /// <b>true</b> if strings are 'char' coded; <b>false</b> if 'byte' coded.
    public static final boolean CHAR_CODED_STRING;

    /// <summary>
    /// Offset of the <b>StringBuilder.coder</b> field. <b>Long.MIN_VALUE if the field does not exist.</b>
    /// </summary>
    public static final long STRING_BUILDER_CODER_OFFSET;

    /// <summary>
    /// <b>true</b> if StringBuilder is 'char' coded; <b>false</b> if 'byte' coded.
    public static final boolean CHAR_CODED_STRING_BUILDER;

    /// <summary>
    /// Offset of the <b>StringBuffer.coder</b> field. <b>Long.MIN_VALUE if the field does not exist.</b>
    /// </summary>
    public static final long STRING_BUFFER_CODER_OFFSET;

    /// <summary>
    /// <b>true</b> if StringBuffer is 'char' coded; <b>false</b> if 'byte' coded.
    public static final boolean CHAR_CODED_STRING_BUFFER;

    /// <summary>
    /// Coder for latin1 Strings/Builders (i.e. <b>0</b>).
    /// </summary>
    private static final byte LATIN1_CODED = 0;

    /// <summary>
    /// Coder for utf16 Strings/Builders (i.e. <b>1</b>).
    /// </summary>
    private static final byte UTF16_CODED = 1;

    // Byte shifts for utf16 coded chars; the defaults are for little-endian platforms.
    public static int HI_BYTE_SHIFT = 0, LO_BYTE_SHIFT = 8;

    static {
        // Reused by the hash lookup and its hashCode fallback.
        long off;

        // Offset of the private String.hash field, or failing that, private String.hashCode field.
        if ((off = UnsafeUtils.getFieldOffset(String.class, "hash")) == Long.MIN_VALUE)
            off = UnsafeUtils.getFieldOffsetOrFail(String.class, "hashCode");
        STRING_HASH_OFFSET = off;
        
        // getFieldOffset returns Long.MIN_VALUE for an absent field. That holds for offset and
        // count wherever String has no such fields.
        STRING_OFFSET_OFFSET = UnsafeUtils.getFieldOffset(String.class, "offset");

        STRING_COUNT_OFFSET = UnsafeUtils.getFieldOffset(String.class, "count");

        // Also Long.MIN_VALUE when the field is absent; nothing in this class reads it.
        STRING_BUILDER_CAPACITY_OFFSET = UnsafeUtils.getFieldOffset(StringBuilder.class, "capacity");

        STRING_BUFFER_CAPACITY_OFFSET = UnsafeUtils.getFieldOffset(StringBuffer.class, "capacity");

        // The coded flags are all derived from the String.coder field.
        STRING_CODER_OFFSET = UnsafeUtils.getFieldOffset(String.class, "coder", byte.class);
        // With no coder field the value array is taken to be char[]. With one it is a latin1 or
        // utf16 byte[].
        CHAR_CODED_STRING = (STRING_CODER_OFFSET == Long.MIN_VALUE);

        STRING_BUILDER_CODER_OFFSET = UnsafeUtils.getFieldOffset(StringBuilder.class, "coder", byte.class);
        CHAR_CODED_STRING_BUILDER = (STRING_CODER_OFFSET == Long.MIN_VALUE);

        STRING_BUFFER_CODER_OFFSET = UnsafeUtils.getFieldOffset(StringBuffer.class, "coder", byte.class);
        CHAR_CODED_STRING_BUFFER = (STRING_CODER_OFFSET == Long.MIN_VALUE);

        /// Determine if this system is little or big-endian.
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {

            // Big-endian puts the high byte of a utf16 char first. The defaults put the low byte
            // first.
            HI_BYTE_SHIFT = 8;
            LO_BYTE_SHIFT = 0;
        }

        // Only enabled when every instance field of java.lang.String is a known one.
        boolean alloc = false;
        // Stays false before Java 9. From Java 9 on it starts true, and any unknown instance field
        // turns it off.
        if (JREInfo.getHostInfo().isJava9Plus()) {
            alloc = true;
            try {
                for (Field f : String.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        String name = f.getName();
                        Class<?> type = f.getType();
                        // True only when the field matches none of the known name and type pairs.
                        // A known name with a different type also counts as unknown.
                        if ((!name.equals("value") || type != byte[].class) &&
                            (!name.equals("coder") || type != byte.class) &&
                            (!name.equals("hash") || type != int.class) &&
                            (!name.equals("metadata") || type != Object.class) &&
                            (!name.equals("hashIsZero") || type != boolean.class)) {

                            // Each unknown field is logged, so several may be reported before the
                            // flag ends false.
                            ConsoleLogger.getInstance().warning(Messages.allocUtf16StringsIsNotSupported(f.toString()));
                            alloc = false;
                        }
                    }
                }
            } catch (Throwable t) {
                // A reflection failure is reported to the environment self test and disables the
                // flag, so class initialization is not aborted.
                BuiltInSelfTest.ENVIRONMENT.fail(t);
                alloc = false;
            }
        }
        ALLOC_UTF16_STRINGS = alloc;

        // built-in self test
        if (TaintDebugger.TEST_TAINTING) {
            ConsoleLogger logger = ConsoleLogger.getInstance();

            logger.debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "TAINTING java.lang.String uses " + (CHAR_CODED_STRING ? "char[]" : "byte[]"));
            logger.debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "TAINTING java.lang.StringBuffer uses " + (CHAR_CODED_STRING_BUFFER ? "char[]" : "byte[]"));
            logger.debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "TAINTING java.lang.StringBuilder uses " + (CHAR_CODED_STRING_BUILDER ? "char[]" : "byte[]"));

            // java.lang.String.COMPACT_STRINGS is Java 9+ only.
            FieldAccess f = new FieldAccess("java/lang/String.COMPACT_STRINGS");
            // COMPACT_STRINGS is read only where the field can be reached. Older runtimes skip
            // this line of output.
            if (f.isSupported()) {
                logger.debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "byte[] compaction is " + (f.getBoolean(null) ? "ENABLED (mixed encoding in LATIN1 and UTF16)" : "DISABLED (all encoding in UTF16)"));
            }
            logger.debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "ALLOC_UTF16_STRINGS is " + (ALLOC_UTF16_STRINGS ? "ENABLED" : "DISABLED"));
        }
    }

    /// <summary>
    /// Gets the coder for the given <b>StringBuilder</b>.
    /// </summary>
    public static byte getCoder(StringBuilder sb) {
        // A null builder reports coder 0, the same value as LATIN1_CODED. A missing coder field
        // throws, since a negative offset marks it absent.
        if (STRING_BUILDER_CODER_OFFSET >= 0L) return (sb != null ? UnsafeUtils.getByte(sb, STRING_BUILDER_CODER_OFFSET) : 0);

        throw failAccess();
    }

    /// <summary>
    /// Gets the coder for the given <b>StringBuffer</b>.
    /// </summary>
    public static byte getCoder(StringBuffer sb) {
        if (STRING_BUFFER_CODER_OFFSET >= 0L) return (sb != null ? UnsafeUtils.getByte(sb, STRING_BUFFER_CODER_OFFSET) : 0);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>latin1</b> char representation of the given byte.
    /// </summary>
    public static char getLatin1Char(byte[] value, int index) {
        // The mask keeps bytes 0x80 to 0xFF positive, so byte -1 gives char 0xFF, not 0xFFFF.
        if (value != null && index >= 0 && index < value.length) return (char) (value[index] & 0xff);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>utf16</b> char representation of the given bytes.
    /// </summary>
    public static char getUtf16Char(byte[] value, int index) {
        // Converts a char index to a byte index, since each utf16 char takes two bytes. Char 3
        // reads bytes 6 and 7.
        index <<= 1;

        // On little-endian, bytes 0x34 then 0x12 give (0x34 << 0) | (0x12 << 8) = 0x1234.
        if (value != null && index >= 0 && index < value.length) return (char) ((value[index++] & 0xff) << HI_BYTE_SHIFT | (value[index] & 0xff) << LO_BYTE_SHIFT);

        throw failAccess();
    }

    /// <summary>
    /// Puts in the given byte[] value at the given byte index the given char as a <b>latin1</b> byte.
    /// </summary>
    public static void putLatin1Char(byte[] value, int index, char ch) {
        // Chars above 0xFF are refused, so the cast below never drops bits.
        if (isLatin1Coded(ch) && value != null && index >= 0 && index < value.length) {
            
            value[index] = (byte)ch;
            return;
        }
        throw failAccess();
    }

    /// <summary>
    /// Puts in the given byte[] value at the given char index the given char as a <b>utf16</b> byte pair.
    /// </summary>
    public static void putUtf16Char(byte[] value, int index, char ch) {
        index <<= 1;

        if (value != null && index >= 0 && index < value.length) {

            // Mirrors getUtf16Char. On little-endian, 0x1234 is stored as 0x34, then 0x12.
            value[index++] = (byte) (ch >> HI_BYTE_SHIFT);
            value[index] = (byte) (ch >> LO_BYTE_SHIFT);
            return;
        }
        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>char[]</b> implementation of the <b>s</b> String.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>char[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static char[] getCharValue(String s) {
        // Both the layout flag and the offset must agree before the cast, so it cannot hit the
        // wrong array type.
        if (CHAR_CODED_STRING && STRING_VALUE_OFFSET >= 0L) return (s != null ? (char[]) UnsafeUtils.getObject(s, STRING_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>byte[]</b> implementation of the <b>s</b> String.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>byte[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static byte[] getByteValue(String s) {
        if (!CHAR_CODED_STRING && STRING_VALUE_OFFSET >= 0L) return (s != null ? (byte[]) UnsafeUtils.getObject(s, STRING_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>count</b> of the <b>s</b> StringBuffer.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>count</b> is unsupported in the running JVM.</para>
    /// </summary>
    public static int getCount(StringBuffer s) {
        if (STRING_BUFFER_COUNT_OFFSET >= 0L) return (s != null ? UnsafeUtils.getInt(s, STRING_BUFFER_COUNT_OFFSET) : 0);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>char[]</b> implementation of the <b>s</b> StringBuffer.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>char[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static char[] getCharValue(StringBuffer s) {
        if (CHAR_CODED_STRING_BUFFER && STRING_BUFFER_VALUE_OFFSET >= 0L) return (s != null ? (char[]) UnsafeUtils.getObject(s, STRING_BUFFER_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>byte[]</b> implementation of the <b>s</b> StringBuffer.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>byte[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static byte[] getByteValue(StringBuffer s) {
        if (!CHAR_CODED_STRING_BUFFER && STRING_BUFFER_VALUE_OFFSET >= 0L) return (s != null ? (byte[]) UnsafeUtils.getObject(s, STRING_BUFFER_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>count</b> of the <b>s</b> StringBuilder.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>count</b> is unsupported in the running JVM.</para>
    /// </summary>
    public static int getCount(StringBuilder s) {
        if (STRING_BUILDER_COUNT_OFFSET >= 0L) return (s != null ? UnsafeUtils.getInt(s, STRING_BUILDER_COUNT_OFFSET) : 0);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>char[]</b> implementation of the <b>s</b> StringBuilder.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>char[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static char[] getCharValue(StringBuilder s) {
        if (CHAR_CODED_STRING_BUILDER && STRING_BUILDER_VALUE_OFFSET >= 0L) return (s != null ? (char[]) UnsafeUtils.getObject(s, STRING_BUILDER_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Gets the <b>byte[]</b> implementation of the <b>s</b> StringBuilder.
    /// <para><b>THROWS:</b> <b>InternalError</b> if the <b>byte[]</b> implementation is unsupported in the running JVM.</para>
    /// </summary>
    public static byte[] getByteValue(StringBuilder s) {
        if (!CHAR_CODED_STRING_BUILDER && STRING_BUILDER_VALUE_OFFSET >= 0L) return (s != null ? (byte[]) UnsafeUtils.getObject(s, STRING_BUILDER_VALUE_OFFSET) : null);

        throw failAccess();
    }

    /// <summary>
    /// Tells if the given <b>String s</b> is <b>latin1</b> coded (i.e. its <b>byte[]</b> contains only <b>latin1</b> octets).
    /// </summary>
    public static boolean isLatin1Coded(String s) {
        // Returns false, not throws, when there is no coder field or s is null.
        if (STRING_CODER_OFFSET >= 0L && s != null) return (UnsafeUtils.getByte(s, STRING_CODER_OFFSET) == LATIN1_CODED);
        return false;
    }

    /// <summary>
    /// Tells if the given <b>StringBuilder s</b> is <b>latin1</b> coded (i.e. its <b>byte[]</b> contains only <b>latin1</b> octets).
    /// </summary>
    public static boolean isLatin1Coded(StringBuilder s) {
        if (STRING_BUILDER_CODER_OFFSET >= 0L && s != null) return (UnsafeUtils.getByte(s, STRING_BUILDER_CODER_OFFSET) == LATIN1_CODED);

        return false;
    }

    /// <summary>
    /// Tells if the given <b>StringBuffer s</b> is <b>latin1</b> coded (i.e. its <b>byte[]</b> contains only <b>latin1</b> octets).
    /// </summary>
    public static boolean isLatin1Coded(StringBuffer s) {
        if (STRING_BUFFER_CODER_OFFSET >= 0L && s != null) return (UnsafeUtils.getByte(s, STRING_BUFFER_CODER_OFFSET) == LATIN1_CODED);

        return false;
    }

    /// <summary>
    /// Tells if the given <b>StringBuilder s</b> is <b>utf16</b> coded.
    /// </summary>
    public static boolean isUtf16Coded(StringBuilder s) {
        if (STRING_BUILDER_CODER_OFFSET >= 0L && s != null) return (UnsafeUtils.getByte(s, STRING_BUILDER_CODER_OFFSET) == UTF16_CODED);

        return false;
    }

    /// <summary>
    /// Tells if the given <b>StringBuffer s</b> is <b>utf16</b> coded.
    /// </summary>
    public static boolean isUtf16Coded(StringBuffer s) {
        if (STRING_BUFFER_CODER_OFFSET >= 0L && s != null) return (UnsafeUtils.getByte(s, STRING_BUFFER_CODER_OFFSET) == UTF16_CODED);

        return false;
    }

    /// <summary>
    /// Tells if the given <b>char c</b> is <b>latin1</b> coded (i.e. fits in 8 bits).
    /// </summary>
    private static boolean isLatin1Coded(int c) {
        // True only for 0 to 255: 0xFF >>> 8 is 0, while 0x100 >>> 8 is 1.
        return (c >>> Byte.SIZE == 0);
    }

    /**
     * Returned rather than thrown, so callers can write "throw failAccess()" and the compiler sees
     * the method end. The self-test failure is recorded first.
     */
    private static InternalError failAccess() {
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("string access error");
        
        return new InternalError("string access error");
    }
}
