/*
 * Wraps a servlet PrintWriter so that text passes through the inherited verifier before it reaches
 * the real writer, and each forwarding call goes through PrintWriterAccess. Each write, print,
 * println and append first checks skipWrite and then a verify helper. That helper hands the
 * verifier's Result to checkResult, and a denied result sets xssDenied. From then on all later
 * output is dropped. The format and printf calls instead drive a cached Formatter over getImpl().
 * If they fail they set ioError, which blocks writes in the same way and makes checkError report
 * true. close turns verification off before closing the wrapped writer.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Formatter;
import java.util.Locale;

import valvirel.core.access.PrintWriterAccess;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ClassName;
import valvirel.core.xss.XssBackend;

public final class ServletPrintWriterProxy extends ServletOutputVerifier {

    /**
     * Category under which close failures in closeWriterOrStream are logged at debug level.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    /**
     * Name of the proxied type, handed to the base constructor together with the wrapped writer's
     * namespace.
     */
    private static final ClassName JAVA_IO_PRINT_WRITER = ClassName.fromDotName("java.io.PrintWriter");

    /**
     * The real writer, typed as Object; every forwarding call goes through PrintWriterAccess
     * rather than calling it directly.
     */
    private final Object printWriter;
    /**
     * Set by checkResult on the first denied result and never cleared in this class, not even by
     * clearError.
     */
    private boolean xssDenied;
    /**
     * Set only when format throws something other than InterruptedIOException; like xssDenied it
     * is never reset here.
     */
    private boolean ioError;
    /**
     * Read once at construction; format flushes the wrapped writer after each call when this is
     * true.
     */
    private final boolean autoFlush;
    /**
     * Cached per locale and created lazily inside format; all access happens under
     * synchronized(this).
     */
    private Formatter formatter;

    ServletPrintWriterProxy(Log log, String contentType, Object printWriter,
                            CsrfStpBackend csrfStpBackend, XssBackend xssBackend,
                            HttpRuleService httpRuleService, TaintingService taintingService,
                            boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset,
                            ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                            StringDataWrapperFactory stringDataWrapperFactory)
    {
        // The line separator comes from the system property and falls back to "\n" when the
        // property is unset.
        super(log, contentType, Namespace.of(printWriter), JAVA_IO_PRINT_WRITER, ObjectProxy.NO_SUPER_INTERFACES,
                System.getProperty("line.separator", "\n"), csrfStpBackend, xssBackend, httpRuleService,
                taintingService, bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);

        this.printWriter = printWriter;
        autoFlush = PrintWriterAccess.get().autoFlush(this.printWriter);
    }

    @Override
    public Object getServletOutput() {
        return printWriter;
    }

    /**
     * True once either a denial or a format failure has happened; every output method returns
     * early while it holds.
     */
    private boolean skipWrite() {
        return xssDenied || ioError;
    }

    @Override
    protected CheckedResult checkResult(Result result, boolean newline) {
        CheckedResult checkedResult = super.checkResult(result, newline);
        if(checkedResult.isDenied()) {
            /* once an XSS is found, disable further writes */
            xssDenied = true;
        }
        return checkedResult;
    }

    @Override
    protected void closeWriterOrStream() {
        try {
            PrintWriterAccess.get().close(printWriter);
        } catch (Exception ex) {
            VMLog.debug(LOG_CATEGORY, ex);
        }
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        PrintWriterAccess.get().flush(printWriter);
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        /* data written while closing is not verified */
        verifier.disableVerification();
        PrintWriterAccess.get().close(printWriter);
    }

    @ObjectProxyMethod
    public boolean checkError() {
        if (skipWrite()) return true;  // XSS verification or IOE denied a write
        return PrintWriterAccess.get().checkError(printWriter);
    }

    @ObjectProxyMethod
    public void clearError() {
        // Clears only the wrapped writer's flag; xssDenied and ioError stay set, so checkError
        // keeps returning true after a denial.
        PrintWriterAccess.get().clearError(printWriter);
    }

    @ObjectProxyMethod
    public void write(int c) {
        if (!skipWrite()) {
            // The cast keeps the low 16 bits, matching Writer.write(int); for example 0x10041 is
            // verified as 'A'.
            if (verify((char) c))
                PrintWriterAccess.get().write(printWriter, c);
        }
    }

    @ObjectProxyMethod
    public void write(char[] arg0, int arg1, int arg2) {
        if (!skipWrite()) {
            if (verify(arg0, arg1, arg2))
                PrintWriterAccess.get().write(printWriter, arg0, arg1, arg2);
        }
    }

    @ObjectProxyMethod
    public void write(char[] arg0) {
        if (!skipWrite()) {
            if (verify(arg0))
                PrintWriterAccess.get().write(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void write(String arg0, int arg1, int arg2) {
        if (!skipWrite()) {
            if (verify(arg0, arg1, arg2))
                PrintWriterAccess.get().write(printWriter, arg0, arg1, arg2);
        }
    }

    @ObjectProxyMethod
    public void write(String arg0) {
        if (!skipWrite()) {
            // String.valueOf turns a null argument into the four characters "null" for
            // verification, while the original argument is what gets forwarded.
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().write(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(boolean arg0) {
        if (!skipWrite()) {
            // String.valueOf yields the same text PrintWriter prints for a primitive, so the
            // verified text equals the written text; for example 1.0f is verified as "1.0".
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }
    
    @ObjectProxyMethod
    public void print(char arg0) {
        if (!skipWrite()) {
            if (verify(arg0))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(int arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }
    
    @ObjectProxyMethod
    public void print(long arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(float arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(double arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(char[] arg0) {
        if (!skipWrite()) {
            if (verify(arg0))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(String arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void print(Object arg0) {
        if (!skipWrite()) {
            if (verify(String.valueOf(arg0)))
                PrintWriterAccess.get().print(printWriter, arg0);
        }
    }
    
    @ObjectProxyMethod
    public void println() {
        if (!skipWrite()) {
            // Only the line separator is checked here, through the overridden verifyLineSeparator.
            if (verifyLineSeparator())
                PrintWriterAccess.get().println(printWriter);
        }
    }

    @ObjectProxyMethod
    public void println(boolean arg0) {
        if (!skipWrite()) {
            // The println forms hand the Result to the inherited verifyln(Result) instead of
            // checkResult(result, false).
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }
    
    @ObjectProxyMethod
    public void println(char arg0) {
        if (!skipWrite()) {
            if (verifyln(arg0))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(int arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }
    
    @ObjectProxyMethod
    public void println(long arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(float arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(double arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(char[] arg0) {
        if (!skipWrite()) {
            if (verifyln(arg0))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(String arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod
    public void println(Object arg0) {
        if (!skipWrite()) {
            if (verifyln(String.valueOf(arg0)))
                PrintWriterAccess.get().println(printWriter, arg0);
        }
    }

    @ObjectProxyMethod("printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
    public Object printf(String format, Object... args) {
        // Uses the default locale; skipWrite is not consulted on this path.
        return format(Locale.getDefault(), format, args);
    }

    @ObjectProxyMethod("printf(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
    public Object printf(Object l, String format, Object... args) {
        // The locale arrives as Object and is cast in format, so a non-Locale argument throws
        // ClassCastException there, is caught, and sets ioError.
        return format(l, format, args);
    }

    @ObjectProxyMethod("format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
    public Object format(String format, Object... args) {
        return format(Locale.getDefault(), format, args);
    }

    @ObjectProxyMethod("format(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
    public Object format(Object l, String format, Object... args) {
        try {
            synchronized (this) {
                // The locale check uses reference inequality, so an equal but distinct Locale
                // instance builds a new Formatter, while a null locale reuses one created with
                // null.
                if ((this.formatter == null) || (this.formatter.locale() != l))
                    this.formatter = new Formatter((Appendable) getImpl(), (Locale) l);
                formatter.format((Locale) l, format, args);
                // Mirrors PrintWriter, which flushes after format when auto-flush is on.
                if (autoFlush) {
                    PrintWriterAccess.get().flush(printWriter);
                }
            }
        } catch (Exception ex) {
			/* formatter might throw any kind of exception ... */
            if (ex instanceof InterruptedIOException)
                Thread.currentThread().interrupt();
            else {
                // Blocks all further output and also marks the wrapped writer, so its own
                // checkError reports the failure too.
                ioError = true;
                PrintWriterAccess.get().setError(printWriter);
            }
        }
        // Returns getImpl() even after a failure, so chained calls continue and are then skipped
        // by skipWrite.
        return getImpl();
    }

    @ObjectProxyMethod({
            "append(Ljava/lang/CharSequence;)Ljava/io/PrintWriter;",
            "append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
            "append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"
    })
    public Object append(CharSequence csq) {
        // Output that is skipped or denied still returns getImpl(), so callers can keep chaining
        // and the later calls are filtered in the same way.
        if (!skipWrite()) {
            if (verify(csq))
                PrintWriterAccess.get().append(printWriter, csq);
        }
        return getImpl();
    }

    @ObjectProxyMethod({
            "append(Ljava/lang/CharSequence;II)Ljava/io/PrintWriter;",
            "append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
            "append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;"
    })
    public Object append(CharSequence csq, int start, int end) {
        if (!skipWrite()) {
            // The start and end positions are forwarded unchanged to the verifier and to the
            // wrapped append, whereas write(String, int, int) passes an offset and a length.
            if (verify(csq, start, end))
                PrintWriterAccess.get().append(printWriter, csq, start, end);
        }
        return getImpl();
    }

    @ObjectProxyMethod({
            "append(C)Ljava/io/PrintWriter;",
            "append(C)Ljava/io/Writer;",
            "append(C)Ljava/lang/Appendable;",
    })
    public Object append(char c) {
        if (!skipWrite()) {
            if (verify(c))
                PrintWriterAccess.get().append(printWriter, c);
        }
        return getImpl();
    }

    private boolean verify(char c) {
        // Each verify helper checks with newline false, and a true result lets the caller forward
        // its write; a denial also sets xssDenied through checkResult.
        return checkResult(verifier.verify(c), false).isAllowed();
    }

    private boolean verify(String arg0, int arg1, int arg2) {
        // String.valueOf turns a null string into "null" before range checking.
        return checkResult(verifier.verify(String.valueOf(arg0), arg1, arg2), false).isAllowed();
    }

    private boolean verify(CharSequence csq) {
        return checkResult(verifier.verify(csq), false).isAllowed();
    }

    private boolean verify(CharSequence csq, int start, int end) {
        return checkResult(verifier.verify(csq, start, end), false).isAllowed();
    }

    private boolean verify(char[] arg0, int arg1, int arg2) {
        return checkResult(verifier.verify(arg0, arg1, arg2), false).isAllowed();
    }

    private boolean verify(char[] arg0) {
        return checkResult(verifier.verify(arg0), false).isAllowed();
    }

    @Override
    protected boolean verifyLineSeparator() {
        // Verifies the inherited lineSeparator through the same checkResult path as ordinary text.
        return checkResult(verifier.verify(lineSeparator), false).isAllowed();
    }

    private boolean verifyln(String arg0) {
        // The verifyln overloads differ only in argument type and all defer to the inherited
        // verifyln(Result).
        return verifyln(verifier.verify(arg0));
    }

    private boolean verifyln(char arg0) {
        return verifyln(verifier.verify(arg0));
    }

    private boolean verifyln(char[] arg0) {
        return verifyln(verifier.verify(arg0));
    }

    @Override
    protected void writeString(String str) {
        // Writes directly to the wrapped writer with no verification and no skipWrite check; it is
        // reached only through the base class.
        PrintWriterAccess.get().write(printWriter, str);
    }
}
