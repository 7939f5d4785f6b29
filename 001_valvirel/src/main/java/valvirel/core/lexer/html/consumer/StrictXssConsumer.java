/*
 * Reports a syntax mutation whenever characters from the configured taint sources form part of a
 * tag's structure: the '<', the tag name, an attribute name, the tag end or a closing tag.
 * Attribute values may be tainted and are checked only at their edges. Quoted values go through
 * checkTaintedBounds, and unquoted ones are checked at the whitespace that follows them.
 */
package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.logging.Log;
import valvirel.core.tainting.TaintSource;

/**
 * <p>Grammar STRICTNESS detects tainted strings in active html tag</p>
 */
public class StrictXssConsumer extends HtmlTagConsumer
{
    private final Log log;
    protected final Set<TaintSource> taintSources;
    /**
     * Set by '/>' and closing tags. reset here leaves it alone; SafeTagXssConsumer clears it in
     * its own reset.
     */
    protected boolean isTagClosed;

    public StrictXssConsumer(Log a_log, Set<TaintSource> a_taintSources)
    {
        log = a_log;
        taintSources = a_taintSources;
    }

    @Override
    public void reset()
    {
        //NoOp
    }

    @Override
    public Result consumeStartTag(final DataWrapper oWrapper, final int offset)
    {
        return oWrapper.isTainted(offset, taintSources) ? Result.syntaxMutation(log, oWrapper, offset) : Result.PASS;
    }

    @Override
    public Result consumeTagName(final DataWrapper oWrapper, final int start, final int end,
                                 HtmlTagToken activeHtmlTag)
    {
        return oWrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
    }

    @Override
    public Result consumeAttributeName(final DataWrapper oWrapper, final int start, final int end,
                                       HtmlTagToken activeHtmlTag)
    {
        return oWrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        // end is the character that stopped the value. Tainted whitespace there, followed by a
        // tainted character, means the input ran past the value: in a fully tainted 'x onload',
        // 'onload' would start a new attribute.
        if (LexerUtils.isWhitespace(oWrapper, end))
        {
            final boolean isTainted = oWrapper.isTainted(end, taintSources);
            final boolean hasNextAttributeValue = isTainted
                    && oWrapper.isTainted(LexerUtils.skipWhitespace(oWrapper, end + 1), taintSources);
            return isTainted && hasNextAttributeValue ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
        }

        return Result.PASS;
    }

    @Override
    public Result consumeQuotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        // end is exclusive, so end - 1 is the closing quote and the range checked runs from quote
        // to quote.
        return oWrapper.checkTaintedBounds(start, end - 1, taintSources) ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
    }

    @Override
    public Result consumeTagEnd(final DataWrapper oWrapper, final int start, final int end,
                                HtmlTagToken activeHtmlTag)
    {
        // Two characters means '/>'.
        if (end - start == 2)
        {
            isTagClosed = true;
        }

        return oWrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
    }

    @Override
    public Result consumeCloseTag(final DataWrapper oWrapper, final int start, final int end)
    {
        isTagClosed = true;
        return oWrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(log, oWrapper, start) : Result.PASS;
    }
}
