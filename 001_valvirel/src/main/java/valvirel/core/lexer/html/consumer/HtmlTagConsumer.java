package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;

/**
 * Receives token spans from the HTML lexers. In each span, start is inclusive and end is
 * exclusive. Every hook returns PASS unless overridden. The package-private constructor keeps
 * subclasses inside this package.
 */
public abstract class HtmlTagConsumer
{
    HtmlTagConsumer()
    {
    }

    /**
     * Consumes Start Tag token (ie, '<') and tells if the value is malicious.
     * @param oWrapper data buffer
     * @param offset position of consumed token
     * @return result (pass - no vulnerability found, or code for the vulnerability)
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeStartTag(final DataWrapper oWrapper, final int offset)
    {
        return Result.PASS;
    }

    /**
     * Consumes Tag Name token (eg. body / div / form / p / img /...) and tells if the value is malicious
     * @param oWrapper data buffer
     * @param start   start of consumed token
     * @param end     end of consumed token
     * @param activeHtmlTag active html tag
     * @return result (pass - no vulnerability found, or code for the vulnerability)
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeTagName(final DataWrapper oWrapper, final int start, final int end,
                                 HtmlTagToken activeHtmlTag)
    {
        return Result.PASS;
    }

    /**
     * Consumes Attribute Name token and tells if the value is malicious
     * @param oWrapper data buffer
     * @param start start of consumed token
     * @param end end of consumed token
     * @param activeHtmlTag active html tag
     * @return result (pass - no vulnerability found, or code for the vulnerability)
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeAttributeName(final DataWrapper oWrapper, final int start, final int end,
                                       HtmlTagToken activeHtmlTag)
    {
        return Result.PASS;
    }

    /**
     * Consumes unquoted attribute value and tells if the value is malicious
     * @param oWrapper data buffer
     * @param start    start of consumed token
     * @param end      end of consumed token
     * @return result (pass - no vulnerability found, or code for the vulnerability)
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeUnquotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        return Result.PASS;
    }

    /**
     * Consumes quoted attribute value and tells if the value is malicious
     * @param oWrapper           data buffer
     * @param start start of consumed token
     * @param end end of consumed token
     * @return result of consuming
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeQuotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        return Result.PASS;
    }

    /**
     * Consumes End Of Tag token and tells if the value is malicious
     * @param oWrapper An instance of {@link DataWrapper}
     * @param start    start of consumed token
     * @param end      end of consumed token
     * @param activeHtmlTag active html tag
     * @return result of consuming
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeTagEnd(final DataWrapper oWrapper, final int start, final int end,
                                HtmlTagToken activeHtmlTag)
    {
        // When called from HtmlTagLexer, the span is ">" (end - start == 1) or "/>" (end - start
        // == 2). The lexer unloads, and so calls reset, only after all consumers pass.
        return Result.PASS;
    }

    /**
     * Consumes closing Tag token and tells if the value is malicious
     * @param oWrapper An instance of {@link DataWrapper}
     * @param start    start of consumed token
     * @param end      end of consumed token
     * @return result of consuming
     */
    @SuppressWarnings({"unused", "RefusedBequest"})
    public Result consumeCloseTag(final DataWrapper oWrapper, final int start, final int end)
    {
        return Result.PASS;
    }

    /**
     * Resets custom structures when unloaded
     */
    public abstract void reset();
}
