/*
 * Test variant of the taint-propagation trampoline that wraps a TaintPropagationTrampolineImpl.
 * Three hooks are checked: java.io path normalization on Unix, normalization on WinNT and path
 * resolution on WinNT. For each, the JDK method runs through a MethodAccess alongside the
 * taint-propagating replacement, TaintDebugger.testEquals compares the two strings, and the
 * propagating result is returned in a ReturnAction. These three hooks do nothing for untainted
 * input and hold their own static ReentrancyLock while both results are computed. Every other
 * method forwards its arguments straight to the wrapped impl and returns the result unchecked.
 */
package valvirel.core.tainting;

import java.net.URI;
import java.util.regex.Matcher;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.tainting.io.UnixFileSystemWithTaintPropagation;
import valvirel.core.tainting.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.trampolines.TaintPropagationTrampolineSPI;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReentrancyLock;

public class TestTaintPropagationTrampolineImpl extends TaintPropagationTrampolineSPI {

    /**
     * Wrapped implementation: the forwarding methods hand it their arguments unchanged and return
     * whatever it returns.
     */
    private final TaintPropagationTrampolineImpl impl;

    /**
     * Used only to decide whether a path argument carries taint, before any comparison work is
     * done.
     */
    private final TaintingService taintingService;

    private final WinNTFileSystemWithTaintPropagation winntFileSystemPropagation;

    public TestTaintPropagationTrampolineImpl(
            final TaintPropagationTrampolineImpl impl,
            final TaintingService taintingService,
            final StringBuilderTrampolineImpl stringBuilderImpl)
    {
        this.impl = impl;

        this.taintingService = taintingService;

        // Built once here from the tainting service and the StringBuilder trampoline, then reused
        // by every WinNT normalize and resolve call.
        this.winntFileSystemPropagation = WinNTFileSystemWithTaintPropagation.makeWinNTFileSystemWithTaintPropagation(taintingService, stringBuilderImpl);
    }

    /*
     * java.io.UnixFileSystem taint propagation
     */

    private static final MethodAccess<String> IO_UNIX_FILE_SYSTEM_NORMALIZE = new MethodAccess<>("java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;");
    /**
     * Static, so a single lock is shared by all instances of this class.
     */
    private static final ReentrancyLock       IN_IO_UNIX_NORMALIZE          = new ReentrancyLock();

    protected Object ioNormalizeUnixPath(final Object $this, final String pathname) {
        // Untainted paths skip the comparison, which runs normalize twice, so that cost is paid
        // only for tainted input.
        if (this.taintingService.isNotTainted(pathname)) return Action.NOP;
        if (IN_IO_UNIX_NORMALIZE.isLocked()) return Action.NOP; // avoid reentrancy
        IN_IO_UNIX_NORMALIZE.lock();
        try {
            // Invoking the JDK normalize can lead back into this hook. Because the lock is held at
            // this point, such a nested call returns NOP instead of repeating the comparison.
            final String expected = IO_UNIX_FILE_SYSTEM_NORMALIZE.invoke($this, pathname);
            // Unix uses a static helper, while WinNT uses the instance built in the constructor.
            final String actual = UnixFileSystemWithTaintPropagation.normalize(pathname);
            TaintDebugger.testEquals(expected, actual);
            // The propagating result is returned even after a mismatch is reported, as long as
            // testEquals returns normally.
            return new ReturnAction(actual);
        } finally {
            // Unlocking in finally keeps the hook working after an exception from either
            // computation. A lock left held would make every later call return NOP.
            IN_IO_UNIX_NORMALIZE.unlock();
        }
    }

    protected Object nioNormalizeUnixPath(final String path) {
        // Forwarded as is: no JDK result is compared for NIO paths.
        return this.impl.nioNormalizeUnixPath(path);
    }

    /*
     * java.io.WinNTFileSystem taint propagation
     */

    private static final MethodAccess<String> WINNT_FILE_SYSTEM_NORMALIZE = new MethodAccess<>("java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;");
    /**
     * Separate from the Unix lock, so a Unix normalization in progress does not suppress a WinNT
     * one.
     */
    private static final ReentrancyLock       IN_WINNT_NORMALIZE = new ReentrancyLock();

    protected Object normalizeWinNTPath(final Object $this, final String pathname) {
        if (this.taintingService.isNotTainted(pathname)) return Action.NOP;
        if (IN_WINNT_NORMALIZE.isLocked()) return Action.NOP; // avoid reentrancy
        IN_WINNT_NORMALIZE.lock();
        try {
            final String expected = WINNT_FILE_SYSTEM_NORMALIZE.invoke($this, pathname);
            // Same flow as the Unix hook, but it uses the WinNT propagation object created in the
            // constructor.
            final String actual = this.winntFileSystemPropagation.normalize(pathname);
            TaintDebugger.testEquals(expected, actual);
            return new ReturnAction(actual);
        } finally {
            IN_WINNT_NORMALIZE.unlock();
        }
    }

    private static final MethodAccess<String> WINNT_FILE_SYSTEM_RESOLVE = new MethodAccess<>("java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    private static final ReentrancyLock       IN_WINNT_RESOLVE = new ReentrancyLock();

    protected Object resolveWinNTPath(final Object $this, final String parent, final String child) {
        // Skipped only when both parts are untainted; for example, a tainted child under a plain
        // parent still triggers the comparison.
        if (this.taintingService.isNotTainted(parent) && this.taintingService.isNotTainted(child)) return Action.NOP;
        if (IN_WINNT_RESOLVE.isLocked()) return Action.NOP; // avoid reentrancy
        IN_WINNT_RESOLVE.lock();
        try {
            // The same parent and child go to both the JDK resolve and the propagating resolve, so
            // testEquals compares results for an identical pair.
            final String expected = WINNT_FILE_SYSTEM_RESOLVE.invoke($this, parent, child);
            final String actual = this.winntFileSystemPropagation.resolve(parent, child);
            TaintDebugger.testEquals(expected, actual);
            return new ReturnAction(actual);
        } finally {
            IN_WINNT_RESOLVE.unlock();
        }
    }

    /*
     * bytecopy
     */

    protected void bytecopyImpl(final byte[] sourceBytes, final int sourceOffset, final byte[] bytes, final int offset, final int length) {
        // The copy helpers only forward. Nothing here catches exceptions, so anything thrown by
        // impl propagates unchanged.
        this.impl.bytecopyImpl(sourceBytes, sourceOffset, bytes, offset, length);
    }

    /*
     * charcopy
     */

    protected void charcopyImpl(final char[] sourceChars, final int sourceOffset, final char[] chars, final int offset, final int length) {
        this.impl.charcopyImpl(sourceChars, sourceOffset, chars, offset, length);
    }

    /*
     * copyOf
     */

    protected byte[] copyOfImpl(final byte[] original, final int newLength) {
        return this.impl.copyOfImpl(original, newLength);
    }

    protected char[] copyOfImpl(final char[] original, final int newLength) {
        return this.impl.copyOfImpl(original, newLength);
    }

    /*
     * copyOfRange
     */

    protected byte[] copyOfRangeImpl(final byte[] original, final int from, final int to) {
        return this.impl.copyOfRangeImpl(original, from, to);
    }

    protected char[] copyOfRangeImpl(final char[] original, final int from, final int to) {
        return this.impl.copyOfRangeImpl(original, from, to);
    }

    /*
     * StringJoiner
     */

    protected String stringJoiner_toStringImpl(final Object $this, final String retval) {
        return this.impl.stringJoiner_toStringImpl($this, retval);
    }

    /*
     * Matcher.appendReplacement
     */

    protected Object appendReplacementImpl(final Matcher $this, final StringBuffer sb, final String s) {
        // The StringBuffer and StringBuilder overloads each forward to the matching impl overload,
        // chosen by the static type of sb.
        return this.impl.appendReplacementImpl($this, sb, s);
    }

    protected Object appendReplacementImpl(final Matcher $this, final StringBuilder sb, final String s) {
        return this.impl.appendReplacementImpl($this, sb, s);
    }

    protected Object quoteReplacementImplAction(final String s) {
        return this.impl.quoteReplacementImplAction(s);
    }

    /*
     * URLEncoder.encode
     */

    protected String URLEncoder_encodeImpl(final String s, final String charsetName, final String retval) {
        // retval is passed through to impl unchanged, and impl's return value is what this method
        // returns.
        return this.impl.URLEncoder_encodeImpl(s, charsetName, retval);
    }

    /*
     * URLDecoder.decode
     */

    protected String URLDecoder_decodeImpl(final String s, final String enc, final String retval) {
        return this.impl.URLDecoder_decodeImpl(s, enc, retval);
    }

    /*
     * ParseUtil.encodePath
     */

    protected String ParseUtil_encodePathImpl(final String path, final boolean flag, final String retval) {
        return this.impl.ParseUtil_encodePathImpl(path, flag, retval);
    }

    /*
     * ParseUtil.decode
     */

    protected String ParseUtil_decodeImpl(final String s, final String retval) {
        return this.impl.ParseUtil_decodeImpl(s, retval);
    }

    /*
     * Apache Base64 encodeBase64
     */

    protected byte[] ApacheBase64_encodeBase64Impl(final byte[] in, final byte[] retval) {
        // The byte-array codec hooks forward in the same way, handing both the input and retval
        // arrays to impl as the same references.
        return this.impl.ApacheBase64_encodeBase64Impl(in, retval);
    }

    /*
     * Apache Base64 decodeBase64
     */

    protected byte[] ApacheBase64_decodeBase64Impl(final byte[] in, final byte[] retval) {
        return this.impl.ApacheBase64_decodeBase64Impl(in, retval);
    }

    /*
     * java.util.Base64.Encoder.encode
     */

    protected byte[] JavaBase64_encodeImpl(final byte[] input, final byte[] retval) {
        return this.impl.JavaBase64_encodeImpl(input, retval);
    }

    protected String JavaBase64_encodeToStringImpl(final byte[] input, final String retval) {
        return this.impl.JavaBase64_encodeToStringImpl(input, retval);
    }

    /*
     * java.util.Base64.Decoder.decode
     */

    protected byte[] JavaBase64_decodeImpl(final byte[] input, final byte[] retval) {
        return this.impl.JavaBase64_decodeImpl(input, retval);
    }

    protected byte[] JavaBase64_decodeImpl(final String input, final byte[] retval) {
        return this.impl.JavaBase64_decodeImpl(input, retval);
    }

    /*
     * BASE64Encoder
     */

    protected String JavaBASE64Encoder_encodeImpl(final Object $this, final byte[] aBuffer, final String retval) {
        return this.impl.JavaBASE64Encoder_encodeImpl($this, aBuffer, retval);
    }

    protected String JavaBASE64Encoder_encodeBufferImpl(final Object $this, final byte[] bytes, final String retval) {
        return this.impl.JavaBASE64Encoder_encodeBufferImpl($this, bytes, retval);
    }

    /*
     * BASE64Decoder
     */

    protected byte[] JavaBASE64Decoder_decodeBufferImpl(final Object $this, final String aString, final byte[] retval) {
        return this.impl.JavaBASE64Decoder_decodeBufferImpl($this, aString, retval);
    }

    /*
     * DefaultEncoder.encodeForSQL
     */

    protected String DefaultEncoder_encodeForSQLImpl(final String input, final String retval) {
        return this.impl.DefaultEncoder_encodeForSQLImpl(input, retval);
    }

    /*
     * Path encode
     */

    protected void UnixPath_encode(final String path, final byte[] retval) {
        // The void hooks only forward; nothing is returned or compared here.
        this.impl.UnixPath_encode(path, retval);
    }

    /*
     * Byte array toString
     */

    protected String Util_toString(final byte[] a, final String s) {
        return this.impl.Util_toString(a, s);
    }

    /*
     * URI codec
     */

    protected void UnixUriUtils_toUri(final Object $this, final URI uri) {
        this.impl.UnixUriUtils_toUri($this, uri);
    }

    protected void UnixUriUtils_fromUri(final URI uri, final Object sb) {
        this.impl.UnixUriUtils_fromUri(uri, sb);
    }

    /*
     * Spring StringUtils.uriDecode
     */

    protected String springStringUtils_uriDecode(final String source, final Object encoding, final String result) {
        return this.impl.springStringUtils_uriDecode(source, encoding, result);
    }

    /*
     * Spring StringUtils.deleteAny
     */

    protected String springStringUtils_deleteAny(final String inString, final String charsToDelete, final String result) {
        return this.impl.springStringUtils_deleteAny(inString, charsToDelete, result);
    }

    /*
     * Spring StringUtils.trimAllWhitespace
     */

    protected CharSequence springStringUtils_trimAllWhitespace(final CharSequence inString, final CharSequence result) {
        // Takes CharSequence values, so a StringBuilder or other sequence may be passed. It too is
        // forwarded unchecked.
        return this.impl.springStringUtils_trimAllWhitespace(inString, result);
    }

}
