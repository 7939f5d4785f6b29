package valvirel.core.trampolines;

import java.net.URI;
import java.util.regex.Matcher;

/**
 * What the core implements for {@link TaintPropagationTrampoline}: how taint goes through path
 * normalization, array copies, joins, regex replacement, URL and Base64 coding and a few library
 * utilities. Handed to the trampoline by {@code TrampolineInitializer.initTaintPropagationTrampoline}.
 */
public abstract class TaintPropagationTrampolineSPI extends BootstrapTrampoline {

    protected abstract Object ioNormalizeUnixPath(Object ignored, String s);

    protected abstract Object nioNormalizeUnixPath(String s);

    protected abstract Object normalizeWinNTPath(Object ignored, String s);

    protected abstract Object resolveWinNTPath(Object ignored, String parent, String child);

    protected abstract void bytecopyImpl(byte[] src, int srcPos, byte[] dst, int dstPos, int length);

    protected abstract void charcopyImpl(char[] src, int srcPos, char[] dst, int dstPos, int length);

    protected abstract byte[] copyOfImpl(byte[] original, int newLength);

    protected abstract char[] copyOfImpl(char[] original, int newLength);

    protected abstract byte[] copyOfRangeImpl(byte[] original, int from, int to);

    protected abstract char[] copyOfRangeImpl(char[] original, int from, int to);

    protected abstract String stringJoiner_toStringImpl(Object joiner, String result);

    protected abstract Object appendReplacementImpl(Matcher m, StringBuffer sb, String repl);

    protected abstract Object appendReplacementImpl(Matcher m, StringBuilder sb, String repl);

    protected abstract Object quoteReplacementImplAction(String string);

    protected abstract String URLEncoder_encodeImpl(String s, String charsetName, String result);

    protected abstract String URLDecoder_decodeImpl(String s, String charsetName, String result);

    protected abstract String ParseUtil_encodePathImpl(String path, boolean flag, String encoded);

    protected abstract String ParseUtil_decodeImpl(String path, String decoded);

    protected abstract byte[] ApacheBase64_encodeBase64Impl(byte[] in, byte[] out);

    protected abstract byte[] ApacheBase64_decodeBase64Impl(byte[] in, byte[] out);

    protected abstract byte[] JavaBase64_encodeImpl(byte[] in, byte[] out);

    protected abstract String JavaBase64_encodeToStringImpl(byte[] in, String out);

    protected abstract byte[] JavaBase64_decodeImpl(byte[] src, byte[] dst);

    protected abstract byte[] JavaBase64_decodeImpl(String src, byte[] dst);

    protected abstract String JavaBASE64Encoder_encodeImpl(Object enc, byte[] in, String out);

    protected abstract String JavaBASE64Encoder_encodeBufferImpl(Object enc, byte[] in, String out);

    protected abstract byte[] JavaBASE64Decoder_decodeBufferImpl(Object dec, String in, byte[] out);

    protected abstract String DefaultEncoder_encodeForSQLImpl(String input, String result);

    protected abstract void UnixPath_encode(String p, byte[] bytes);

    protected abstract String Util_toString(byte[] ba, String copy);

    protected abstract void UnixUriUtils_toUri(Object p, URI uri);

    protected abstract void UnixUriUtils_fromUri(URI uri, Object p);

    protected abstract String springStringUtils_uriDecode(String s, Object charset, String result);

    protected abstract String springStringUtils_deleteAny(String inString, String charsToDelete, String result);

    protected abstract CharSequence springStringUtils_trimAllWhitespace(CharSequence inString, CharSequence result);
}
