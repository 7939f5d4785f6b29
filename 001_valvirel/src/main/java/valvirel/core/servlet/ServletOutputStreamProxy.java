/*
 * Wraps a servlet output stream so that each print, println and write is first run through the
 * HTML lexer verifier inherited from ServletOutputVerifier, and reaches the real stream only when
 * the check allows it. Typed print calls go through reflective accessor methods on the wrapped
 * object, while raw writes, flush and close call the OutputStream directly. When the lexer changes
 * the data, the base class writes the lexed text itself through writeString; a syntax mutation
 * closes the stream and surfaces as an IOException from checkResult.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.accessors.ServletOutputStreamAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

public final class ServletOutputStreamProxy extends ServletOutputVerifier {
    /**
     * Line separator handed to the base class and verified by verifyLineSeparator for println
     * output.
     */
    private static final String CRLF = "\r\n";

    private final OutputStream sos;
    private final ServletOutputStreamAccessor accessor;

    ServletOutputStreamProxy(Log log,
                             String contentType,
                             Object os,
                             CsrfStpBackend csrfStpBackend,
                             XssBackend xssBackend,
                             HttpRuleService ruleService,
                             TaintingService taintingService,
                             boolean bufferlessLexing,
                             ReloadableValue<String> byteEncodingCharset,
                             ReloadableValue<Boolean> disableByteLexing,
                             ReloadableValue<Boolean> disableNonASCIILexing,
                             ServletApiVersion servletVersion,
                             ServletOutputStreamAccessor accessor,
                             StringDataWrapperFactory stringDataWrapperFactory) {
        // The proxied class name is derived from the API namespace prefix, so the same proxy code
        // serves either servlet namespace.
        super(log,
                contentType,
                Namespace.of(os),
                ClassName.fromDotName(servletVersion.namespacePrefix + ".servlet.ServletOutputStream"),
                NO_SUPER_INTERFACES,
                CRLF,
                csrfStpBackend,
                xssBackend,
                ruleService,
                taintingService,
                bufferlessLexing,
                byteEncodingCharset,
                disableByteLexing,
                disableNonASCIILexing,
                stringDataWrapperFactory);
        // The wrapped object must be an OutputStream; any other type fails this cast with
        // ClassCastException during construction.
        this.sos = (OutputStream) os;
        this.accessor = accessor;
    }

    /**
     * Writes verifier-produced text one char at a time through write(int), which under the
     * OutputStream contract keeps only the low eight bits of each char. A null string is written
     * as the text "null", matching String.valueOf.
     */
    @Override
    protected void writeString(String data) {
        try {
            if (data == null)
                data = "null";

            for (int i = 0, n = data.length(); i < n; i++) {
                char c = data.charAt(i);
                sos.write(c);
            }
        } catch (IOException e) {
            // Rethrows the checked IOException without wrapping, even though this override
            // declares none.
            UnsafeUtils.throwException(e);
        }
    }

    /**
     * A DENIED result comes after the base class has already closed the stream; throwing here
     * stops the intercepted call, so the caller gets an IOException with no message.
     */
    @Override
    protected CheckedResult checkResult(Result result, boolean newline) {
        CheckedResult r = super.checkResult(result, newline);

        if (r.isDenied()) {
            UnsafeUtils.throwException(new IOException());
        }

        return r;
    }

    @Override
    protected void closeWriterOrStream() {
        try {
            sos.close();
        } catch (Exception e) {
            VMLog.debug(LogCategory.SERVLET, e);
        }
    }

    @Override
    public Object getServletOutput() {
        return sos;
    }

    /**
     * Invoked reflectively through the accessor on the wrapped stream; no verification is
     * involved.
     */
    @ObjectProxyMethod
    public boolean isReady() {
        return accessor.getIsReady().invokeBoolean(sos);
    }

    /**
     * Each print overload checks the value's string form, or the char itself, and forwards the
     * original argument to the stream's matching print method only when the result is allowed; for
     * example print(42) verifies "42" and then invokes the int print.
     */
    @ObjectProxyMethod
    public void print(boolean b) throws IOException {
        if (verify(String.valueOf(b))) {
            accessor.getPrintBoolean().invoke(sos, b);
        }
    }

    @ObjectProxyMethod
    public void print(char c) throws IOException {
        if (verify(c)) {
            accessor.getPrintChar().invoke(sos, c);
        }
    }

    @ObjectProxyMethod
    public void print(double d) throws IOException {
        if (verify(String.valueOf(d))) {
            accessor.getPrintDouble().invoke(sos, d);
        }
    }

    @ObjectProxyMethod
    public void print(float f) throws IOException {
        if (verify(String.valueOf(f))) {
            accessor.getPrintFloat().invoke(sos, f);
        }
    }

    @ObjectProxyMethod
    public void print(int i) throws IOException {
        if (verify(String.valueOf(i))) {
            accessor.getPrintInt().invoke(sos, i);
        }
    }

    @ObjectProxyMethod
    public void print(long l) throws IOException {
        if (verify(String.valueOf(l))) {
            accessor.getPrintLong().invoke(sos, l);
        }
    }

    /**
     * String.valueOf turns a null argument into "null" for the verifier, while the original null
     * is what gets forwarded.
     */
    @ObjectProxyMethod
    public void print(String s) throws IOException {
        if (verify(String.valueOf(s))) {
            accessor.getPrintString().invoke(sos, s);
        }
    }

    /**
     * Only the CRLF separator is verified before the stream's own println runs.
     */
    @ObjectProxyMethod
    public void println() throws IOException {
        if (verifyLineSeparator()) {
            accessor.getPrintln().invoke(sos);
        }
    }

    /**
     * println overloads verify the value and then the separator; verifyln in the base class
     * decides how the two checks combine.
     */
    @ObjectProxyMethod
    public void println(boolean b) throws IOException {
        if (verifyln(String.valueOf(b))) {
            accessor.getPrintlnBoolean().invoke(sos, b);
        }
    }

    @ObjectProxyMethod
    public void println(char c) throws IOException {
        if (verifyln(c)) {
            accessor.getPrintlnChar().invoke(sos, c);
        }
    }

    @ObjectProxyMethod
    public void println(double d) throws IOException {
        if (verifyln(String.valueOf(d))) {
            accessor.getPrintlnDouble().invoke(sos, d);
        }
    }

    @ObjectProxyMethod
    public void println(float f) throws IOException {
        if (verifyln(String.valueOf(f))) {
            accessor.getPrintlnFloat().invoke(sos, f);
        }
    }

    @ObjectProxyMethod
    public void println(int i) throws IOException {
        if (verifyln(String.valueOf(i))) {
            accessor.getPrintlnInt().invoke(sos, i);
        }
    }

    @ObjectProxyMethod
    public void println(long l) throws IOException {
        if (verifyln(String.valueOf(l))) {
            accessor.getPrintlnLong().invoke(sos, l);
        }
    }

    @ObjectProxyMethod
    public void println(String s) throws IOException {
        if (verifyln(String.valueOf(s))) {
            accessor.getPrintlnString().invoke(sos, s);
        }
    }

    /**
     * Listed under both the jakarta and javax descriptors so the method matches whichever
     * WriteListener type the wrapped stream uses; the listener is forwarded unverified.
     */
    @ObjectProxyMethod({"setWriteListener(Ljakarta/servlet/WriteListener;)V", "setWriteListener(Ljavax/servlet/WriteListener;)V"})
    public void setWriteListener(Object writeListener) {
        accessor.getSetWriteListener().invoke(sos, writeListener);
    }

    @ObjectProxyMethod
    public void write(byte[] b) throws IOException {
        if (verify(b)) {
            sos.write(b);
        }
    }

    @ObjectProxyMethod
    public void write(byte[] b, int off, int len) throws IOException {
        if (verify(b, off, len)) {
            sos.write(b, off, len);
        }
    }

    /**
     * The int is cast to char, keeping its low 16 bits, so a byte value of 65 is verified as 'A'
     * while the full int still goes to write.
     */
    @ObjectProxyMethod
    public void write(int b) throws IOException {
        if (verify((char) b)) {
            sos.write(b);
        }
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        sos.flush();
    }

    /**
     * Verification is disabled first, then the stream is closed; a failing close still leaves
     * verification disabled.
     */
    @ObjectProxyMethod
    public void close() throws IOException {
        verifier.disableVerification();
        sos.close();
    }

    /**
     * These helpers check one chunk with NO_NEWLINE; an allowed result tells the caller to perform
     * its own write.
     */
    private boolean verify(String str) throws IOException {
        CheckedResult checkedResult = checkResult(verifier.verify(str), NO_NEWLINE);
        return checkedResult.isAllowed();
    }

    private boolean verify(char c) throws IOException {
        CheckedResult checkedResult = checkResult(verifier.verify(c), NO_NEWLINE);
        return checkedResult.isAllowed();
    }

    private boolean verify(byte[] arr) throws IOException {
        CheckedResult checkedResult = checkResult(verifier.verify(arr), NO_NEWLINE);
        return checkedResult.isAllowed();
    }

    private boolean verify(byte[] arr, int offs, int len) throws IOException {
        CheckedResult checkedResult = checkResult(verifier.verify(arr, offs, len), NO_NEWLINE);
        return checkedResult.isAllowed();
    }

    /**
     * Checks CRLF itself with NO_NEWLINE, so a lexer rewrite of the separator is written without
     * recursing into another separator check.
     */
    @Override
    protected boolean verifyLineSeparator() {
        CheckedResult checkedResult = checkResult(verifier.verify(CRLF), NO_NEWLINE);
        return checkedResult.isAllowed();
    }

    /**
     * Verifies the value and passes the raw Result to the base verifyln, which adds the separator
     * check.
     */
    private boolean verifyln(String str) throws IOException {
        Result r = verifier.verify(str);
        return verifyln(r);
    }

    private boolean verifyln(char ch) throws IOException {
        Result r = verifier.verify(ch);
        return verifyln(r);
    }
}
