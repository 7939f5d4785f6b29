package valvirel.core.lexer.html;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.NoopLog;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTML lexer's rules: which tainted parts of a document change its syntax, under the strict and the
 * safe-tag policies, also when a tag is split over several writes.
 */
class HtmlDocumentLexerTest {

    private static final TaintData TAINT = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);

    @Test
    void taintedTextAndQuotedValuesKeepTheSyntax() {
        assertSame(Result.PASS, lex(false, "<p>", "hello & bye", "</p>"));
        assertSame(Result.PASS, lex(false, "<a href=\"", "/search?q=x", "\">go</a>"));
        assertSame(Result.PASS, lex(false, "<!-- ", "<script>", " -->"));
    }

    @Test
    void taintedMarkupIsASyntaxMutation() {
        assertTrue(lex(false, "<p>", "<script>", "</p>").isSyntaxMutation());
        assertTrue(lex(false, "<a href=\"", "x\" onclick=\"alert(1)", "\">go</a>").isSyntaxMutation());
        assertTrue(lex(false, "<div ", "onmouseover=alert(1)", ">").isSyntaxMutation());
        assertTrue(lex(false, "<p>", "</p><p>", "</p>").isSyntaxMutation());
    }

    @Test
    void safeTagPolicyLetsTaintedFormattingTagsThrough() {
        assertSame(Result.PASS, lex(true, "<p>", "<b>", "bold</b></p>"));
        assertTrue(lex(true, "<p>", "<script>", "</p>").isSyntaxMutation());
    }

    @Test
    void tagSplitOverWritesIsLexedAsOne() {
        final HtmlDocumentLexer lexer = lexer(false);
        assertFalse(lexer.lex("<p><a hr", 0, 8, null).isSyntaxMutation());
        final String rest = "ef=x " + "onclick=y" + ">";
        final TaintData[] taint = new TaintData[rest.length()];
        Arrays.fill(taint, 5, 14, TAINT);
        assertTrue(lexer.lex(rest, 0, rest.length(), taint).isSyntaxMutation());

        final HtmlDocumentLexer literal = lexer(false);
        literal.lex("<p><a hr", 0, 8, null);
        assertFalse(literal.lex(rest, 0, rest.length(), null).isSyntaxMutation());
    }

    /** Lexes before + tainted + after in one write. */
    private static Result lex(final boolean safeTags, final String before, final String tainted, final String after) {
        final String page = before + tainted + after;
        final TaintData[] taint = new TaintData[page.length()];
        Arrays.fill(taint, before.length(), before.length() + tainted.length(), TAINT);
        return lexer(safeTags).lex(page, 0, page.length(), taint);
    }

    private static HtmlDocumentLexer lexer(final boolean safeTags) {
        final HtmlDocumentLexer lexer = new HtmlDocumentLexer(NoopLog.NOOP, StringDataWrapperFactory.makeFactory(false),
                TaintSource.DEFAULT_SOURCES);
        lexer.registerTagVerifier(safeTags);
        return lexer;
    }
}
