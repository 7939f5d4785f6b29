/*
 * Loosens the strict XSS checks for tags that XssTokenVerifier reports as safe, and defers to
 * StrictXssConsumer for all other tags. For a safe tag, tainted tag names and attribute names pass
 * unless the attribute is unsafe or an event handler. What remains compares the taint of the '<'
 * with that of the tag end and closing tags, so input cannot finish or close markup it did not
 * open. The start-tag and name flags persist across tag ends until a reset comes after isTagClosed
 * was set.
 */
package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.logging.Log;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssTokenVerifier;

/**
 * <p>Grammar SAFE TAG detects tainted strings in active html tag</p>
 */
public class SafeTagXssConsumer extends StrictXssConsumer
{
    private final Log log;
    /**
     * Whether the '<' of the current tag came from a taint source, compared later with the taint
     * of the tag end.
     */
    private boolean isStartTagTainted;
    private boolean isTagNameTainted;
    private final XssTokenVerifier safeTokenVerifier;

    public SafeTagXssConsumer(Log a_log, Set<TaintSource> a_taintSources)
    {
        super(a_log, a_taintSources);
        log = a_log;
        safeTokenVerifier = new XssTokenVerifier();
        isStartTagTainted = false;
        isTagClosed = false;
    }

    @Override
    public void reset()
    {
        // Flags clear only after a close tag or '/>' was seen, so the start tag's taint survives
        // the reset that follows its '>'.
        if (isTagClosed)
        {
            isStartTagTainted = false;
            isTagNameTainted = false;
            isTagClosed = false;
        }
    }

    @Override
    public Result consumeStartTag(final DataWrapper oWrapper, final int offset)
    {
        isStartTagTainted = oWrapper.isTainted(offset, taintSources);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(final DataWrapper oWrapper, final int start, final int end,
                                 HtmlTagToken activeHtmlTag)
    {
        // Recorded before the safe-tag check, so consumeAttributeName can use it for safe tags
        // too.
        isTagNameTainted = oWrapper.checkAtLeastOneTainted(start, end, taintSources);
        if (safeTokenVerifier.isTagSafe(activeHtmlTag))
        {
            return Result.PASS;
        }

        return super.consumeTagName(oWrapper, start, end, activeHtmlTag);
    }

    @Override
    public Result consumeAttributeName(final DataWrapper oWrapper, final int start, final int end,
                                       HtmlTagToken activeHtmlTag)
    {
        if (safeTokenVerifier.isTagSafe(activeHtmlTag))
        {
            if (safeTokenVerifier.isUnsafeAttribute(oWrapper, start, end)
                    || safeTokenVerifier.isUnsafeEventHandler(oWrapper, start, end))
            {
                return super.consumeAttributeName(oWrapper, start, end, activeHtmlTag);
            }

            // An untainted '<', a tainted tag name and an attribute name made entirely of tainted
            // characters together count as a syntax mutation.
            if (!isStartTagTainted && isTagNameTainted)
            {
                if (oWrapper.checkFullyTainted(start, end, taintSources))
                {
                    return Result.syntaxMutation(log, oWrapper, start);
                }
            }

            return Result.PASS;
        }

        return super.consumeAttributeName(oWrapper, start, end, activeHtmlTag);
    }

    @Override
    public Result consumeTagEnd(final DataWrapper oWrapper, final int start, final int end,
                                HtmlTagToken activeHtmlTag)
    {
        if (safeTokenVerifier.isTagSafe(activeHtmlTag))
        {
            // One character is '>'; two is '/>'.
            if ((end - start) == 1)
            {
                if (isTagClosed)
                {
                    // After a close, the span from the last '</' before this '>' to end must be
                    // all tainted or all untainted; mixed taint is reported.
                    final int i = oWrapper.lastIndexOf("</", start);
                    if (i != -1 && oWrapper.checkAtLeastOneTainted(i, end, taintSources))
                    {
                        if (!oWrapper.checkFullyTainted(i, end, taintSources))
                        {
                            return Result.syntaxMutation(log, oWrapper, start);
                        }
                    }

                    return Result.PASS;
                }
                else // length is 1
                {
                    // This check is to prevent the tainted closing tag from being injected inside non-tainted tag
                    if (isStartTagTainted && !oWrapper.isTainted(start, taintSources)
                            || !isStartTagTainted && oWrapper.isTainted(start, taintSources))
                    {
                        // Example: an untainted '<b' finished by a tainted '>' lands here.
                        return Result.syntaxMutation(log, oWrapper, start);
                    }
                }
            }
            else if ((end - start) == 2)
            {
                // '/>' must be fully tainted when the '<' was tainted, and free of taint
                // otherwise.
                isTagClosed = true;

                // This check is to prevent the tainted closing tag from being injected inside non-tainted tag
                if (isStartTagTainted && !oWrapper.checkFullyTainted(start, end, taintSources)
                        || !isStartTagTainted && oWrapper.checkAtLeastOneTainted(start, end, taintSources))
                {
                    return Result.syntaxMutation(log, oWrapper, start);
                }
            }

            return Result.PASS;
        }

        return super.consumeTagEnd(oWrapper, start, end, activeHtmlTag);
    }

    @Override
    public Result consumeCloseTag(final DataWrapper oWrapper, final int start, final int end)
    {
        isTagClosed = true;

        // The name lies between '</' and '>': '</b>' spanning [0, 4) gives [2, 3).
        final HtmlTagToken token = HtmlTagToken.getHtmlTagToken(oWrapper, start + 2, end - 1);
        if (safeTokenVerifier.isTagSafe(token))
        {
            return Result.PASS;
        }

        return super.consumeCloseTag(oWrapper, start, end);
    }
}
