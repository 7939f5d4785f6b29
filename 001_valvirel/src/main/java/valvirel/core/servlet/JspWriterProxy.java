/*
 * Wraps a JSP writer so that everything headed for it is checked first by the verifier inherited
 * from ServletOutputVerifier, and is forwarded through an accessor only when the check passes.
 * Each write, print, println and append overload turns its argument into text, or keeps it as
 * chars or bytes, and calls a private verify or verifyln helper. Those helpers route the
 * verifier's Result through checkResult, which throws an IOException when the result is denied.
 * Query, flush and body-content methods go straight to the accessors without any check. Verifier
 * state is kept in step with the writer: close switches verification off, and clear re-initialises
 * it after the writer's buffer is emptied.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.accessors.BodyContentAccessor;
import valvirel.core.accessors.JspWriterAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.FixedSizeMap;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.proxies.ProxyInterfaces;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

final public class JspWriterProxy extends ServletOutputVerifier {
    /**
     * Handed to the superclass constructor; newLine and println check it before the writer emits
     * its own line break, and "\n" is used when the property is unset.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Caches the proxy interface list per writer class so it is computed once per class rather
     * than once per proxy. The map is created with FixedSizeMap.getLRUCache(8) and wrapped with
     * Collections.synchronizedMap so that concurrent constructor calls can share it.
     */
    private static final Map<Class<?>, List<Class<?>>> PREV_JSP_WRITERS = Collections.synchronizedMap(FixedSizeMap.getLRUCache(8));

    /**
     * The get and the put below are separate calls, so two threads can both compute the list for
     * the same class; the later put simply replaces the earlier entry with an equal result.
     */
    private static List<Class<?>> getProxyInterfaces(Object jspWriter) {
        Class<?> clazz = jspWriter.getClass();

        List<Class<?>> ret = PREV_JSP_WRITERS.get(clazz);
        if (ret != null) return ret;

        // Passes the two server-specific writer interface names to
        // ProxyInterfaces.onlyRelevantInterfaces; the byte-array write overloads further down
        // forward to matching accessors.
        ret = ProxyInterfaces.onlyRelevantInterfaces(clazz, new String[] {
            "weblogic.servlet.jsp.ByteWriter",
            "com.evermind.server.http.JspCommonExtraWriter"});

        PREV_JSP_WRITERS.put(clazz, ret);
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private final Object jw;
    /**
     * Used only by the body-content methods (clearBody, getEnclosingWriter, getReader, getString,
     * writeOut).
     */
    private final BodyContentAccessor bodyContentAccess;
    /**
     * Carries every standard JspWriter call (write, print, println, append, flush, close, clear
     * and the queries) to the wrapped object.
     */
    private final JspWriterAccessor jspWriterAccess;

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    JspWriterProxy(
        Log internalLog,
        String contentType,
        Object jw,
        CsrfStpBackend csrfBackend,
        XssBackend xssBackend,
        HttpRuleService httpRuleService,
        TaintingService taintingService,
        boolean bufferlessLexing,
        ReloadableValue<String> byteEncodingCharset,
        ReloadableValue<Boolean> disableByteLexing,
        ReloadableValue<Boolean> disableNonASCIILexing,
        BodyContentAccessor bodyContentAccess,
        JspWriterAccessor jspWriterAccess,
        ClassName className,
        StringDataWrapperFactory stringDataWrapperFactory) {

        // The namespace is derived from the wrapped writer, and the interface list comes from the
        // per-class cache above.
        super(
            internalLog,
            contentType,
            Namespace.of(jw),
            className,
            getProxyInterfaces(jw),
            LINE_SEPARATOR,
            csrfBackend,
            xssBackend,
            httpRuleService,
            taintingService,
            bufferlessLexing,
            byteEncodingCharset,
            disableByteLexing,
            disableNonASCIILexing,
            stringDataWrapperFactory);

        this.jw = jw;
        this.bodyContentAccess = bodyContentAccess;
        this.jspWriterAccess = jspWriterAccess;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object getServletOutput() {
        // Returns the wrapped writer itself, not this proxy.
        return this.jw;
    }

    /**
     * Adds one rule to the inherited check: a denied result becomes an IOException.
     * UnsafeUtils.throwException raises it even from callers such as verifyLineSeparator that
     * declare no checked exceptions. Allowed and other results are returned unchanged.
     */
    @Override
    protected CheckedResult checkResult(Result result, boolean newline) {
        CheckedResult ret = super.checkResult(result, newline);

        if (ret.isDenied()) {
            UnsafeUtils.throwException(new IOException());
        }

        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void closeWriterOrStream() {
        // Any exception from closing is logged at debug level and swallowed, so this method never
        // fails.
        try {
            this.jspWriterAccess.close(this.jw);
        }
        catch (Exception e) {
            VMLog.debug(LogCategory.HTTP, e);
        }
    }

    @ObjectProxyMethod
    public boolean isAutoFlush() {
        // Pure pass-through queries; nothing is verified.
        return this.jspWriterAccess.isAutoFlush(this.jw);
    }

    @ObjectProxyMethod
    public int getBufferSize() {
        return this.jspWriterAccess.getBufferSize(this.jw);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @ObjectProxyMethod
    public void write(int c) throws IOException {
        // The cast keeps only the low 16 bits. For example, c = 0x10041 is verified as 'A'
        // (0x0041), which matches the char that Writer.write(int) writes.
        if (verify((char) c)) {
            this.jspWriterAccess.write(this.jw, c);
        }
    }

    @ObjectProxyMethod
    public void write(char[] cbuf) throws IOException {
        if (verify(cbuf)) {
            this.jspWriterAccess.write(this.jw, cbuf);
        }
    }

    @ObjectProxyMethod
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (verify(cbuf, off, len)) {
            this.jspWriterAccess.write(this.jw, cbuf, off, len);
        }
    }

    @ObjectProxyMethod
    public void write(String s) throws IOException {
        if (verify(s)) {
            this.jspWriterAccess.write(this.jw, s);
        }
    }

    @ObjectProxyMethod
    public void write(String s, int off, int len) throws IOException {
        if (verify(s, off, len)) {
            this.jspWriterAccess.write(this.jw, s, off, len);
        }
    }

    /**
     * Lists one descriptor per return type, covering the javax and jakarta JspWriter, Writer and
     * Appendable, so calls through any of these signatures reach this method.
     */
    @ObjectProxyMethod({
        "append(Ljava/lang/CharSequence;)Ljakarta/servlet/jsp/JspWriter;",
        "append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
        "append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;",
        "append(Ljava/lang/CharSequence;)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(CharSequence csq) throws IOException {
        // String.valueOf turns a null csq into "null", which is also what Writer.append(null)
        // appends. The wrapped writer's own return value is discarded, and the result comes from
        // getImpl().
        if (verify(String.valueOf(csq))) {
            this.jspWriterAccess.append(this.jw, csq);
        }

        return getImpl();
    }

    @ObjectProxyMethod({
        "append(Ljava/lang/CharSequence;II)Ljakarta/servlet/jsp/JspWriter;",
        "append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
        "append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;",
        "append(Ljava/lang/CharSequence;II)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(CharSequence csq, int start, int end) throws IOException {
        if (verify(csq, start, end)) {
            this.jspWriterAccess.append(this.jw, csq, start, end);
        }

        return getImpl();
    }

    @ObjectProxyMethod({
        "append(C)Ljakarta/servlet/jsp/JspWriter;",
        "append(C)Ljava/io/Writer;",
        "append(C)Ljava/lang/Appendable;",
        "append(C)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(char c) throws IOException {
        if (verify(c)) {
            this.jspWriterAccess.append(this.jw, c);
        }

        return getImpl();
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        // Flushing is never checked; the data being flushed was verified when it was written.
        this.jspWriterAccess.flush(this.jw);
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        // Verification is disabled before the close call, so it is already off even if closing the
        // wrapped writer throws.
        this.verifier.disableVerification();
        this.jspWriterAccess.close(this.jw);
    }

    @ObjectProxyMethod
    public void clear() throws IOException {
        this.jspWriterAccess.clear(this.jw);
        // The writer's buffer is cleared first and the verifier re-initialised afterwards, so the
        // verifier's state no longer reflects output that was discarded.
        this.verifier.init();
    }

    @ObjectProxyMethod
    public void clearBuffer() throws IOException {
        // Unlike clear, this leaves the verifier state as it is.
        this.jspWriterAccess.clearBuffer(this.jw);
    }

    @ObjectProxyMethod
    public int getRemaining() {
        return this.jspWriterAccess.getRemaining(this.jw);
    }

    @ObjectProxyMethod
    public void newLine() throws IOException {
        // newLine writes the platform separator itself, so that separator is what gets verified.
        if (verifyLineSeparator()) {
            this.jspWriterAccess.newLine(this.jw);
        }
    }

    @ObjectProxyMethod
    public void print(boolean b) throws IOException {
        // Primitives are verified in their String.valueOf form, e.g. true becomes "true" and 42
        // becomes "42".
        if (verify(String.valueOf(b))) {
            this.jspWriterAccess.print(this.jw, b);
        }
    }

    @ObjectProxyMethod
    public void print(char c) throws IOException {
        if (verify(c)) {
            this.jspWriterAccess.print(this.jw, Character.valueOf(c));
        }
    }

    @ObjectProxyMethod
    public void print(int i) throws IOException {
        if (verify(String.valueOf(i))) {
            this.jspWriterAccess.print(this.jw, i);
        }
    }

    @ObjectProxyMethod
    public void print(long l) throws IOException {
        if (verify(String.valueOf(l))) {
            this.jspWriterAccess.print(this.jw, l);
        }
    }

    @ObjectProxyMethod
    public void print(float f) throws IOException {
        if (verify(String.valueOf(f))) {
            this.jspWriterAccess.print(this.jw, f);
        }
    }

    @ObjectProxyMethod
    public void print(double d) throws IOException {
        if (verify(String.valueOf(d))) {
            this.jspWriterAccess.print(this.jw, d);
        }
    }

    @ObjectProxyMethod
    public void print(char[] s) throws IOException {
        if (verify(s)) {
            this.jspWriterAccess.print(this.jw, s);
        }
    }

    @ObjectProxyMethod
    public void print(String s) throws IOException {
        // String.valueOf maps a null s to "null", which is also what a JspWriter prints for a null
        // String, so the checked text matches the output.
        if (verify(String.valueOf(s))) {
            this.jspWriterAccess.print(this.jw, s);
        }
    }

    @ObjectProxyMethod
    public void print(Object obj) throws IOException {
        if (verify(String.valueOf(obj))) {
            this.jspWriterAccess.print(this.jw, obj);
        }
    }

    @ObjectProxyMethod
    public void println() throws IOException {
        // A bare println emits only the line separator, so only the separator is checked.
        if (verifyLineSeparator()) {
            this.jspWriterAccess.println(this.jw);
        }
    }

    @ObjectProxyMethod
    public void println(boolean x) throws IOException {
        // Goes through verifyln instead of verify; see the verifyln helpers below.
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(char x) throws IOException {
        if (verifyln(x)) {
            this.jspWriterAccess.println(this.jw, Character.valueOf(x));
        }
    }

    @ObjectProxyMethod
    public void println(int x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(long x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(float x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(double x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(char[] x) throws IOException {
        if (verifyln(x)) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(String x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    @ObjectProxyMethod
    public void println(Object x) throws IOException {
        if (verifyln(String.valueOf(x))) {
            this.jspWriterAccess.println(this.jw, x);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @ObjectProxyMethod
    public void write(byte[] buf) throws IOException {
        // Byte-array writes come from a server-specific writer interface and are reached through a
        // static accessor rather than a field.
        if (verify(buf)) {
            JspCommonExtraWriterAccess.get().write(this.jw, buf);
        }
    }

    @ObjectProxyMethod
    public void write(byte[] buf, String encoding) throws java.io.IOException {
        // With a non-null encoding, only the encoding string is checked, and that result decides
        // whether the whole call is forwarded or dropped.
        if (encoding != null) {
            if (verify(encoding)) {
                ByteWriterAccess.get().write(this.jw, buf, encoding);
            }

            return;
        }

        // With no encoding, the full array, from 0 to buf.length, is verified as bytes.
        if (buf != null) {
            if (verify(buf, 0, buf.length)) {
                ByteWriterAccess.get().write(this.jw, buf, encoding);
            }

            return;
        }

        // When both buf and encoding are null, the call is forwarded without any check.
        ByteWriterAccess.get().write(this.jw, buf, encoding);
    }

    /**
     * Here buf is a byte buffer handled reflectively through ByteBufferAccess, and the encoding
     * branches follow the byte-array overload above.
     */
    @ObjectProxyMethod
    public void write(Object buf, String encoding) throws java.io.IOException {
        if (encoding != null) {
            if (verify(encoding)) {
                ByteWriterAccess.get().write(this.jw, buf, encoding);
            }

            return;
        }

        if (buf != null) {
            int off = 0;
            int len = ByteBufferAccess.get().remaining(buf);

            byte[] arr;
            // For a heap buffer, the backing array is checked in place from position plus
            // arrayOffset over the remaining bytes. For example, position 4, arrayOffset 10 and
            // remaining 6 verify arr[14..20) with no copy.
            if (ByteBufferAccess.get().hasArray(buf)) {
                arr = (byte[]) ByteBufferAccess.get().array(buf);
                off = ByteBufferAccess.get().position(buf) + ByteBufferAccess.get().arrayOffset(buf);
            }
            else {
                // Restore the buffer's position afterwards; ByteWriterAccess.write() reads from it later
                int pos = ByteBufferAccess.get().position(buf);
                // off stays 0 here because the copy already starts at the buffer's position.
                arr = new byte[len];
                ByteBufferAccess.get().get(buf, arr);
                ByteBufferAccess.get().position(buf, pos);
            }

            if (verify(arr, off, len)) {
                // The original buffer, not arr, is forwarded, so the writer sees the buffer with
                // its position unchanged.
                ByteWriterAccess.get().write(this.jw, buf, encoding);
            }

            return;
        }

        ByteWriterAccess.get().write(this.jw, buf, encoding);
    }

    @ObjectProxyMethod
    public void setInitCharacterEncoding(String encoding, boolean doOnJspWriterOnly) {
        // Forwarded unchecked; it carries no output.
        ByteWriterAccess.get().setInitCharacterEncoding(this.jw, encoding, doOnJspWriterOnly);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @ObjectProxyMethod
    public void clearBody() {
        // Body-content operations are plain pass-throughs with no verification step.
        this.bodyContentAccess.clearBody(this.jw);
    }

    @ObjectProxyMethod({
        "getEnclosingWriter()Ljakarta/servlet/jsp/JspWriter;",
        "getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;"
    })
    public Object getEnclosingWriter() {
        return this.bodyContentAccess.getEnclosingWriter(this.jw);
    }

    @ObjectProxyMethod
    public Object getReader() {
        return this.bodyContentAccess.getReader(this.jw);
    }

    @ObjectProxyMethod
    public String getString() {
        return this.bodyContentAccess.getString(this.jw);
    }

    @ObjectProxyMethod
    public void writeOut(Object w) {
        this.bodyContentAccess.writeOut(this.jw, w);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean verify(char c) throws IOException {
        // Every verify helper passes newline false to checkResult and reduces the result to
        // allowed or not. A denied result throws inside checkResult, so false is seen only for
        // results that are neither allowed nor denied.
        return checkResult(this.verifier.verify(c), false).isAllowed();
    }

    private boolean verify(String str) throws IOException {
        return checkResult(this.verifier.verify(str), false).isAllowed();
    }

    private boolean verify(String str, int off, int len) throws IOException {
        return checkResult(this.verifier.verify(str, off, len), false).isAllowed();
    }

    private boolean verify(CharSequence cseq, int off, int len) throws IOException {
        return checkResult(this.verifier.verify(cseq, off, len), false).isAllowed();
    }

    private boolean verify(char[] arr, int off, int len) throws IOException {
        return checkResult(this.verifier.verify(arr, off, len), false).isAllowed();
    }

    private boolean verify(char[] arr) throws IOException {
        return checkResult(this.verifier.verify(arr), false).isAllowed();
    }

    private boolean verify(byte[] arr, int off, int len) throws IOException {
        return checkResult(this.verifier.verify(arr, off, len), false).isAllowed();
    }

    private boolean verify(byte[] arr) throws IOException {
        return checkResult(this.verifier.verify(arr), false).isAllowed();
    }

    @Override
    protected boolean verifyLineSeparator() {
        // Overrides the inherited check so that it runs through this class's checkResult; a denial
        // still surfaces as an IOException even though no throws clause is declared.
        return checkResult(this.verifier.verify(this.lineSeparator), false).isAllowed();
    }

    /**
     * Each verifyln helper runs the verifier on the value alone and hands the Result to the
     * inherited verifyln(Result) overload, rather than to checkResult with newline false as the
     * verify helpers do.
     */
    private boolean verifyln(String str) throws IOException {
        return verifyln(this.verifier.verify(str));
    }

    private boolean verifyln(char c) throws IOException {
        return verifyln(this.verifier.verify(c));
    }

    private boolean verifyln(char[] arr) throws IOException {
        return verifyln(this.verifier.verify(arr));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void writeString(String str) {
        // Writes through the accessor without any verify call. The method declares no checked
        // exceptions, so an IOException is rethrown through UnsafeUtils.throwException.
        try {
            this.jspWriterAccess.write(this.jw, str);
        }
        catch (IOException e) {
            UnsafeUtils.throwException(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
}
