/*
 * Holds the output-checking logic shared by servlet output proxies: it builds an HtmlLexerHandle
 * verifier from configuration read at construction and maps each lexer Result to a CheckedResult.
 * Subclasses supply the raw write, separator check and close used when a result is rewritten or
 * rejected.
 */
package valvirel.core.servlet;

import java.util.List;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.Log;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ClassName;
import valvirel.core.xss.XssBackend;

abstract class ServletOutputVerifier extends ObjectProxy {
    /**
     * Passed to checkResult when the lexed replacement should also be followed by the line
     * separator.
     */
    private static final boolean ADD_NEWLINE = true;
    protected static final boolean NO_NEWLINE = false;

    protected final String lineSeparator;
    protected final HtmlLexerHandle verifier;
    private final boolean bufferlessLexing;

    protected ServletOutputVerifier(Log log,
                                    String contentType,
                                    Namespace namespace,
                                    ClassName className,
                                    List<Class<?>> superInterfaces,
                                    String lineSeparator,
                                    CsrfStpBackend csrfStpBackend,
                                    XssBackend xssBackend,
                                    HttpRuleService ruleService,
                                    TaintingService taintingService,
                                    boolean bufferlessLexing,
                                    ReloadableValue<String> byteEncodingCharset,
                                    ReloadableValue<Boolean> disableByteLexing,
                                    ReloadableValue<Boolean> disableNonASCIILexing,
                                    StringDataWrapperFactory stringDataWrapperFactory) {
        super(namespace, className, superInterfaces);
        // The reloadable values are read once here; later reloads do not affect an existing
        // verifier.
        this.verifier = HtmlLexerHandle.createVerifier(log,
                contentType,
                csrfStpBackend,
                xssBackend,
                ruleService,
                taintingService,
                byteEncodingCharset.getValue(),
                disableByteLexing.getValue(),
                disableNonASCIILexing.getValue(),
                stringDataWrapperFactory);
        this.lineSeparator = lineSeparator;
        this.bufferlessLexing = bufferlessLexing;
    }

    protected abstract Object getServletOutput();
    public final Object getVerifiedOutput() { return getImpl(); }
    protected abstract void writeString(String data);
    protected abstract boolean verifyLineSeparator();
    protected abstract void closeWriterOrStream();

    /**
     * Checks run in this order: PASS allows; a syntax mutation closes the output and denies;
     * bufferless lexing then allows anything else unchanged; a modified result is written here as
     * lexed text, plus the separator when requested and verified, and reported CONSUMED;
     * INCOMPLETE is BUFFERED.
     */
    protected CheckedResult checkResult(Result r, boolean newline) {
        if (Result.PASS == r) {
            return CheckedResult.ALLOWED;
        }

        if (r.isSyntaxMutation()) {
            closeWriterOrStream();
            return CheckedResult.DENIED;
        } else if (bufferlessLexing) {
            return CheckedResult.ALLOWED;
        } else if (r.isModified()) {
            writeString(r.getLexedData());
            // Short-circuit evaluation means the separator is verified only when a newline was
            // requested.
            if (newline && verifyLineSeparator()) {
                writeString(lineSeparator);
            }
            return CheckedResult.CONSUMED;
        } else if (Result.INCOMPLETE == r) {
            return CheckedResult.BUFFERED;
        } else {
            // Any other Result fails the lexing self-test when enabled and is otherwise let
            // through.
            BuiltInSelfTest.LEXING.failIfEnabled("this should never be reached");
            return CheckedResult.ALLOWED;
        }
    }

    /**
     * When the result was consumed, checkResult already handled the separator, so it is not
     * verified twice; otherwise the separator is checked even if the value itself was not allowed.
     * Returns true only when both checks pass.
     */
    protected boolean verifyln(Result r) {
        CheckedResult checkedResult = checkResult(r, ADD_NEWLINE);
        boolean verifiedNewLine = true;
        if (!checkedResult.isConsumed()) {
            verifiedNewLine = verifyLineSeparator();
        }
        return checkedResult.isAllowed() && verifiedNewLine;
    }
}
