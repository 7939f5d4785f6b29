/*
 * Drives the lexing of an HTML document delivered in chunks. When no specialized lexer is loaded
 * in the shared LexerState, each pass classifies the text at the current offset and dispatches on
 * the token kind; otherwise the loaded lexer continues where the previous chunk stopped. Start and
 * end tags are first offered to the registered tag consumers, which can stop lexing by returning a
 * result other than PASS, and then the tag lexer is loaded for the rest of the tag. Comment, bogus
 * comment and DOCTYPE lexers are loaded the same way and unload themselves at their terminator.
 */
package valvirel.core.lexer.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.CsrfConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer.html.consumer.StrictXssConsumer;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.logging.Log;
import valvirel.core.servlet.CSRFInjector;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssBackend;

public final class HtmlDocumentLexer extends StreamingLexer implements HtmlTagConsumersStore {

    private final Log log;
    private final Set<TaintSource> taintSources;
    /**
     * Shared with every sub-lexer; holds the lexer currently loaded, which persists across chunks.
     */
    private final LexerState lexerState;

    private final HtmlTagLexer defaultTagLexer;
    private final HtmlDocTypeLexer docTypeLexer;
    private final HtmlCommentLexer commentLexer;
    private final HtmlBogusCommentLexer bogusCommentLexer;

    /**
     * Consumers are called in list order, and the first non-PASS result skips the rest.
     */
    private final ArrayList<HtmlTagConsumer> consumers;

    public static HtmlDocumentLexer createHtmlDocumentLexer(Log log,
                                                            CSRFInjector injector, String uri,
                                                            Set<TaintSource> taintSources,
                                                            XssBackend xssBackend,
                                                            StringDataWrapperFactory stringDataWrapperFactory) {
        HtmlDocumentLexer documentLexer = new HtmlDocumentLexer(
                log, stringDataWrapperFactory, taintSources);
        // The CSRF consumer goes into the empty list first, and the verifier is then inserted at
        // index 0, so the XSS verifier runs before the CSRF consumer.
        documentLexer.registerCsrfInjector(injector);
        final HttpXssRuleWrapper xssRuleForUriOrDefault = xssBackend.getXssRuleForUriOrDefault(uri);
        // A missing rule falls back to strict verification.
        boolean safeInjection = xssRuleForUriOrDefault != null && xssRuleForUriOrDefault.isSafeInjectionEnabled();
        documentLexer.registerTagVerifier(safeInjection);

        return documentLexer;
    }

    HtmlDocumentLexer(Log log, StringDataWrapperFactory stringDataWrapperFactory, Set<TaintSource> taintSources) {
        super(stringDataWrapperFactory);
        this.log = log;
        this.taintSources = taintSources;
        lexerState = new LexerState();

        defaultTagLexer = new HtmlTagLexer(stringDataWrapperFactory, lexerState, this);
        consumers = new ArrayList<HtmlTagConsumer>(2);

        docTypeLexer = new HtmlDocTypeLexer(stringDataWrapperFactory, lexerState);
        commentLexer = new HtmlCommentLexer(stringDataWrapperFactory, lexerState);
        bogusCommentLexer = new HtmlBogusCommentLexer(stringDataWrapperFactory, lexerState);
    }

    @Override
    public Result lex(DataWrapper dataWrapper) {
        Result result;
        // Loops until no data is left or a result is not PASS, such as INCOMPLETE, which
        // StreamingLexer uses to store the tail.
        do {
            StreamingLexer lexer = lexerState.getLoadedLexer();

            if (null == lexer) {
                HtmlDocumentSyntaxToken syntaxToken = HtmlDocumentSyntaxTokenSelector.identify(dataWrapper);
                result = parseNextToken(syntaxToken, dataWrapper);
            } else {
                result = lexer.lex(dataWrapper);
            }
        } while (Result.PASS == result && dataWrapper.available() > 0);

        return result;
    }

    @Override
    public List<HtmlTagConsumer> getHtmlTagConsumers() {
        return consumers;
    }

    private Result parseNextToken(HtmlDocumentSyntaxToken syntaxToken, DataWrapper dataWrapper) {
        final Result result;

        switch (syntaxToken) {
            case START_TAG:
                result = loadStartTagLexer(dataWrapper);
                break;

            case CONTENT:
                result = parseContent(dataWrapper);
                break;

            case END_TAG:
                result = loadEndTagLexer(dataWrapper);
                break;

            case COMMENT:
                result = lexerState.loadLexer(commentLexer, dataWrapper);
                break;

            case BOGUS_COMMENT:
                result = lexerState.loadLexer(bogusCommentLexer, dataWrapper);
                break;

            case DOCTYPE:
                result = lexerState.loadLexer(docTypeLexer, dataWrapper);
                break;

            // Also covers the INCOMPLETE token: the selector could not decide, so the tail from
            // this offset is kept for the next chunk.
            default:
                result = Result.INCOMPLETE;
                break;
        }

        return result;
    }

    private Result parseContent(DataWrapper dataWrapper) {
        // Starts one past offset because the char there is either not '<' or a '<' the selector
        // classed as content, such as "<1"; a '<' found beyond end is ignored.
        int nextTagOffset = dataWrapper.indexOf('<', dataWrapper.offset + 1);

        dataWrapper.offset = nextTagOffset >= 0 && nextTagOffset < dataWrapper.end ? nextTagOffset : dataWrapper.end;

        return Result.PASS;
    }

    private Result loadEndTagLexer(DataWrapper dataWrapper) {
        final int startOfTag = dataWrapper.offset;
        final int endOfTagName = parseTagName(dataWrapper, 2); //</name>

        // Returning INCOMPLETE here leaves offset at the '<', so the whole tag is stored and read
        // again with the next chunk.
        if (endOfTagName == -1) {
            return Result.INCOMPLETE;
        }

        final int endOfTag = HtmlTagLexer.skipEndOfTag(dataWrapper, endOfTagName);

        if (endOfTag == -1) {
            return Result.INCOMPLETE;
        }

        // The name runs from just after "</" to the first delimiter.
        HtmlTagToken htmlTagToken = HtmlTagToken.getHtmlTagToken(dataWrapper, dataWrapper.offset + 2, endOfTagName);
        defaultTagLexer.setActiveTagToken(htmlTagToken);

        for (HtmlTagConsumer verifier : consumers) {
            Result result = verifier.consumeCloseTag(dataWrapper, startOfTag, endOfTag);

            if (Result.PASS != result) return result;
        }

        // Only the name is consumed; the loaded tag lexer reads the rest of the tag.
        dataWrapper.offset = endOfTagName;

        return lexerState.loadLexer(defaultTagLexer, dataWrapper);
    }

    private Result loadStartTagLexer(DataWrapper dataWrapper) {
        // consumeStartTag runs before the name is checked. When the name reaches the chunk end, it
        // is therefore called again for the same tag once the joined data is lexed.
        for (HtmlTagConsumer consumer : consumers) {
            Result result = consumer.consumeStartTag(dataWrapper, dataWrapper.offset);

            if (Result.PASS != result) return result;
        }

        final int endOfTagName = parseTagName(dataWrapper, 1); //<name

        if (endOfTagName == -1) {
            return Result.INCOMPLETE;
        }

        int offset = dataWrapper.offset + 1;

        HtmlTagToken htmlTagToken = HtmlTagToken.getHtmlTagToken(dataWrapper, offset, endOfTagName);
        defaultTagLexer.setActiveTagToken(htmlTagToken);

        for (HtmlTagConsumer consumer : consumers) {
            Result result = consumer.consumeTagName(dataWrapper, offset, endOfTagName, htmlTagToken);

            if (Result.PASS != result) return result;
        }

        dataWrapper.offset = endOfTagName;

        return lexerState.loadLexer(defaultTagLexer, dataWrapper);
    }

    /**
     * Returns the index of the first whitespace, '/' or '>' found from offsetInTag chars past
     * offset, or -1 if none comes before end. Chars above '>' skip the switch, and others such as
     * '"' or '=' count as part of the name. For example, "<div class" with offsetInTag 1 returns
     * 4.
     */
    private static int parseTagName(DataWrapper dataWrapper, int offsetInTag) {
        int offset = offsetInTag + dataWrapper.offset;
        final int end = dataWrapper.end;

        while (offset < end) {
            char chr;
            if ((chr = dataWrapper.charAt(offset)) > '>') {
                ++offset;
            } else {
                switch (chr) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\f':
                    case '\r':
                    case '/':
                    case '>':
                        return offset;
                    default:
                        ++offset;
                }
            }
        }

        return -1;
    }

    void registerTagVerifier(boolean isSafeInjection) {
        StrictXssConsumer consumer;

        if (isSafeInjection) {
            consumer = new SafeTagXssConsumer(log, taintSources);
        } else {
            consumer = new StrictXssConsumer(log, taintSources);
        }

        // Index 0 makes the verifier the first consumer called.
        consumers.add(0, consumer);
    }

    void registerCsrfInjector(CSRFInjector injector) {
        if (injector == null) {
            return;
        }

        CsrfConsumer consumer = new CsrfConsumer(injector);

        if (consumers.isEmpty()) {
            consumers.add(consumer);
        } else {
            // Inserts before the last consumer, so a consumer already at the end stays last.
            consumers.add(consumers.size() - 1, consumer);
        }
    }

    HtmlTagToken getActiveHtmlTag() {
        return defaultTagLexer.getActiveHtmlTag();
    }
}
