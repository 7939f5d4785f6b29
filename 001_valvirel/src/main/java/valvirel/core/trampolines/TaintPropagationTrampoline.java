package valvirel.core.trampolines;

import java.net.URI;
import java.util.regex.Matcher;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * Carries taint through the JDK and library methods that make new strings or arrays from tainted ones, each
 * passed to the {@link TaintPropagationTrampolineSPI} that the core installs; also the target of the
 * System.arraycopy calls on byte and char arrays that ArraycopyConsumer redirects.
 */
public abstract class TaintPropagationTrampoline extends BootstrapTrampoline {
    private static TaintPropagationTrampolineSPI spi;

    protected TaintPropagationTrampoline() {
    }

    /** Installs the implementation; the first one stays. */
    public static void setSpi(TaintPropagationTrampolineSPI implementation) {
        if (spi == null) {
            spi = implementation;
        }
    }

    // Path normalization

    @EnterHookFor(method = "java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = "LINUX")
    public static Object ioNormalizeUnixPath(Object tag, Object fileSystem, String s) {
        return spi.ioNormalizeUnixPath(fileSystem, s);
    }

    @EnterHookFor(method = "sun/nio/fs/UnixPath.normalizeAndCheck(Ljava/lang/String;)Ljava/lang/String;", os = "LINUX")
    public static Object nioNormalizeUnixPath(Object tag, Object clazz, String s) {
        return spi.nioNormalizeUnixPath(s);
    }

    @EnterHookFor(method = "java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = "WINDOWS")
    public static Object normalizeWinNTPath(Object tag, Object fileSystem, String s) {
        return spi.normalizeWinNTPath(fileSystem, s);
    }

    @EnterHookFor(method = "java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", os = "WINDOWS")
    public static Object resolveWinNTPath(Object tag, Object fileSystem, String parent, String child) {
        return spi.resolveWinNTPath(fileSystem, parent, child);
    }

    @ExitHookFor(method = "sun/nio/fs/UnixPath.encode(Lsun/nio/fs/UnixFileSystem;Ljava/lang/String;)[B", os = "LINUX")
    public static byte[] UnixPath_encode(Object tag, Object clazz, Object fileSystem, String input, byte[] result) {
        spi.UnixPath_encode(input, result);
        return result;
    }

    @ExitHookFor(method = "sun/nio/fs/Util.toString([B)Ljava/lang/String;")
    public static String Util_toString(Object tag, Object clazz, byte[] bytes, String result) {
        return spi.Util_toString(bytes, result);
    }

    @ExitHookFor(method = "sun/nio/fs/UnixUriUtils.toUri(Lsun/nio/fs/UnixPath;)Ljava/net/URI;", os = "LINUX")
    public static URI UnixUriUtils_toUri(Object tag, Object clazz, Object path, URI result) {
        spi.UnixUriUtils_toUri(path, result);
        return result;
    }

    @ExitHookFor(method = "sun/nio/fs/UnixUriUtils.fromUri(Lsun/nio/fs/UnixFileSystem;Ljava/net/URI;)Ljava/nio/file/Path;", os = "LINUX")
    public static Object UnixUriUtils_fromUri(Object tag, Object clazz, Object fileSystem, URI uri, Object result) {
        spi.UnixUriUtils_fromUri(uri, result);
        return result;
    }

    // Array copies

    /** Replaces System.arraycopy of byte arrays (ArraycopyConsumer). */
    public static void arraycopyByteArray(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
        spi.bytecopyImpl(src, srcPos, dst, dstPos, length);
    }

    /** Replaces System.arraycopy of char arrays (ArraycopyConsumer). */
    public static void arraycopyCharArray(char[] src, int srcPos, char[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
        spi.charcopyImpl(src, srcPos, dst, dstPos, length);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOf([BI)[B")
    public static byte[] copyOf(byte[] original, int newLength) {
        return spi.copyOfImpl(original, newLength);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOf([CI)[C")
    public static char[] copyOf(char[] original, int newLength) {
        return spi.copyOfImpl(original, newLength);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOfRange([BII)[B")
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return spi.copyOfRangeImpl(original, from, to);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOfRange([CII)[C")
    public static char[] copyOfRange(char[] original, int from, int to) {
        return spi.copyOfRangeImpl(original, from, to);
    }

    // Strings

    @ExitHookFor(method = "java/util/StringJoiner.toString()Ljava/lang/String;")
    public static String stringJoiner_toString(Object tag, Object joiner, String result) {
        return spi.stringJoiner_toStringImpl(joiner, result);
    }

    @InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuffer;Ljava/lang/String;)Ljava/util/regex/Matcher;")
    public static Matcher appendReplacement(Matcher m, StringBuffer sb, String replacement) {
        return (Matcher) spi.appendReplacementImpl(m, sb, replacement);
    }

    @InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;")
    public static Matcher appendReplacement(Matcher m, StringBuilder sb, String replacement) {
        return (Matcher) spi.appendReplacementImpl(m, sb, replacement);
    }

    @EnterHookFor(method = "java/util/regex/Matcher.quoteReplacement(Ljava/lang/String;)Ljava/lang/String;")
    public static Object quoteReplacement(Object tag, Object clazz, String s) {
        return spi.quoteReplacementImplAction(s);
    }

    // URL coding

    @ExitHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String URLEncoder_encode(Object tag, Object clazz, String s, String charsetName, String result) {
        return spi.URLEncoder_encodeImpl(s, charsetName, result);
    }

    @ExitHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String URLDecoder_decode(Object tag, Object clazz, String s, String charsetName, String result) {
        return spi.URLDecoder_decodeImpl(s, charsetName, result);
    }

    @ExitHookFor(method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;")
    public static String ParseUtil_encodePath(Object tag, Object clazz, String path, boolean flag, String result) {
        return spi.ParseUtil_encodePathImpl(path, flag, result);
    }

    @ExitHookFor(method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;")
    public static String ParseUtil_decode(Object tag, Object clazz, String path, String result) {
        return spi.ParseUtil_decodeImpl(path, result);
    }

    // Base64

    @ExitHookFor(method = "java/util/Base64$Encoder.encode([B)[B")
    public static byte[] JavaBase64_encode(Object tag, Object encoder, byte[] in, byte[] result) {
        return spi.JavaBase64_encodeImpl(in, result);
    }

    @ExitHookFor(method = "java/util/Base64$Encoder.encodeToString([B)Ljava/lang/String;")
    public static String JavaBase64_encodeToString(Object tag, Object encoder, byte[] in, String result) {
        return spi.JavaBase64_encodeToStringImpl(in, result);
    }

    @ExitHookFor(method = "java/util/Base64$Decoder.decode([B)[B")
    public static byte[] JavaBase64_decode(Object tag, Object decoder, byte[] src, byte[] result) {
        return spi.JavaBase64_decodeImpl(src, result);
    }

    @ExitHookFor(method = "java/util/Base64$Decoder.decode(Ljava/lang/String;)[B")
    public static byte[] JavaBase64_decode(Object tag, Object decoder, String src, byte[] result) {
        return spi.JavaBase64_decodeImpl(src, result);
    }

    @ExitHookFor(method = "sun/misc/CharacterEncoder.encode([B)Ljava/lang/String;", jre = "ANY_8")
    public static String JavaBASE64Encoder_encode(Object tag, Object encoder, byte[] in, String result) {
        return spi.JavaBASE64Encoder_encodeImpl(encoder, in, result);
    }

    @ExitHookFor(method = "sun/misc/CharacterEncoder.encodeBuffer([B)Ljava/lang/String;", jre = "ANY_8")
    public static String JavaBASE64Encoder_encodeBuffer(Object tag, Object encoder, byte[] in, String result) {
        return spi.JavaBASE64Encoder_encodeBufferImpl(encoder, in, result);
    }

    @ExitHookFor(method = "sun/misc/CharacterDecoder.decodeBuffer(Ljava/lang/String;)[B", jre = "ANY_8")
    public static byte[] JavaBASE64Decoder_decodeBuffer(Object tag, Object decoder, String in, byte[] result) {
        return spi.JavaBASE64Decoder_decodeBufferImpl(decoder, in, result);
    }

    @ExitHookFor(method = "org/apache/commons/codec/binary/Base64.encodeBase64([B)[B")
    public static byte[] ApacheBase64_encodeBase64(Object tag, Object clazz, byte[] in, byte[] result) {
        return spi.ApacheBase64_encodeBase64Impl(in, result);
    }

    @ExitHookFor(method = "org/apache/commons/codec/binary/Base64.decodeBase64([B)[B")
    public static byte[] ApacheBase64_decodeBase64(Object tag, Object clazz, byte[] in, byte[] result) {
        return spi.ApacheBase64_decodeBase64Impl(in, result);
    }

    // Libraries

    @ExitHookFor(method = "org/owasp/esapi/reference/DefaultEncoder.encodeForSQL(Lorg/owasp/esapi/codecs/Codec;Ljava/lang/String;)Ljava/lang/String;")
    public static String DefaultEncoder_encodeForSQL(Object tag, Object encoder, Object codec, String input, String result) {
        return spi.DefaultEncoder_encodeForSQLImpl(input, result);
    }

    @ExitHookFor(method = "org/springframework/util/StringUtils.uriDecode(Ljava/lang/String;Ljava/nio/charset/Charset;)Ljava/lang/String;")
    public static String springStringUtils_uriDecode(Object tag, Object clazz, String s, Object charset, String result) {
        return spi.springStringUtils_uriDecode(s, charset, result);
    }

    @ExitHookFor(method = "org/springframework/util/StringUtils.deleteAny(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String springStringUtils_deleteAny(Object tag, Object clazz, String inString, String charsToDelete, String result) {
        return spi.springStringUtils_deleteAny(inString, charsToDelete, result);
    }

    @ExitHookFor(method = "org/springframework/util/StringUtils.trimAllWhitespace(Ljava/lang/CharSequence;)Ljava/lang/CharSequence;")
    public static CharSequence springStringUtils_trimAllWhitespace(Object tag, Object clazz, CharSequence inString, CharSequence result) {
        return spi.springStringUtils_trimAllWhitespace(inString, result);
    }
}
