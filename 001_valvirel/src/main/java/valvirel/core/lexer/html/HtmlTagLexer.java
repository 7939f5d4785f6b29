/*
 * Splits the inside of an HTML tag into attribute names, equals signs, quoted and unquoted values
 * and the closing '>' or '/>'. Each lex call handles one token and passes its range to every
 * consumer in the store in turn, stopping at the first result that is not PASS. The kind of the
 * last accepted token, kept in lastToken, decides what may come next. LexerState loads the lexer
 * through loaded, and the lexer unloads itself through LexerState once the tag end is consumed.
 * When a token runs past the buffer end, INCOMPLETE is returned.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.model.HtmlTagAttributeSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;

final class HtmlTagLexer extends SpecializedLexer
{
    private static final String SELF_CLOSING_TAG_END = "/>";
    private static final int SELF_CLOSING_TAG_END_LENGTH = SELF_CLOSING_TAG_END.length();
    /**
     * Tag the attributes belong to, handed to consumers with names and tag ends. It is set from
     * outside through setActiveTagToken and cleared in unloaded only after a '/>'.
     */
    private HtmlTagToken activeHtmlTag;

    private final LexerState lexerState;
    private final HtmlTagConsumersStore htmlTagConsumersStore;

    /**
     * Kind of the last token whose parse returned PASS. loaded seeds it with TAG_NAME, so the
     * first token is read as an attribute name, a bare '=' or a tag end.
     */
    private HtmlTagAttributeSyntaxToken lastToken;

    HtmlTagLexer(final StringDataWrapperFactory a_wrapperFactory, final LexerState a_lexerState,
                 final HtmlTagConsumersStore a_htmlTagConsumersStore)
    {
        super(a_wrapperFactory);
        lexerState = a_lexerState;
        htmlTagConsumersStore = a_htmlTagConsumersStore;
    }

    /**
     * Lexes the inner part of an HTML tag up to and including the end of the tag
     * @param oWrapper           data buffer
     * @return result of lexing finished or not or if the tag is vulnerable
     */
    @Override
    public Result lex(final DataWrapper oWrapper)
    {
        Result result = Result.PASS;
        int pos;

        if (oWrapper.available() > 0)
        {
            final int end = oWrapper.end;

            // Skips whitespace and '/' characters between attributes. The offset is written back
            // each round, so the token parsers start at the first character that matters.
            for (pos = oWrapper.offset; ; )
            {
                pos = LexerUtils.skipWhitespace(oWrapper, pos);
                oWrapper.offset = pos;

                if (pos == end)
                {
                    return Result.PASS;
                }

                if (oWrapper.charAt(pos) == '/' && (pos + 1 < end || !oWrapper.startsWith("/>", pos)))
                {
                    oWrapper.offset = ++pos;
                }
                else
                {
                    break;
                }
            }

            // lastToken advances only on PASS. After INCOMPLETE or a detection it keeps the
            // previous kind, even though a parser may already have moved the offset.
            HtmlTagAttributeSyntaxToken token = identifyNextToken(oWrapper);
            result = parseNextToken(token, oWrapper);
            if (Result.PASS == result)
            {
                lastToken = token;
            }
        }

        return result;
    }

    @Override
    public Result loaded(final DataWrapper oWrapper)
    {

        // Fast path: with no taint data and no active tag, no consume method runs. rapidParseToEnd
        // only looks for the closing '>' and, if it finds one, the lexer unloads at once with the
        // offset past it.
        if (oWrapper.getTaintData() == null && activeHtmlTag == null)
        {
            if (rapidParseToEnd(oWrapper, oWrapper.offset))
            {
                return lexerState.unloadLexer(this, oWrapper);
            }
        }
        // Reached when the fast path is skipped or finds no '>'. This state sends
        // identifyNextToken into its generic branch.
        lastToken = HtmlTagAttributeSyntaxToken.TAG_NAME;

        return Result.PASS;
    }

    @Override
    public Result unloaded(final DataWrapper oWrapper)
    {
        // Looks at the two characters just before the new offset. Only a tag that ended with '/>'
        // drops the active tag. Example: '<br/>' at 0 leaves the offset at 5 and checks positions
        // 3 and 4.
        final int selfClosingTagEndPos = oWrapper.offset - SELF_CLOSING_TAG_END_LENGTH;
        if (selfClosingTagEndPos >= 0 && oWrapper.startsWith(SELF_CLOSING_TAG_END, selfClosingTagEndPos))
        {
            activeHtmlTag = null;
        }

        for (HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers())
        {
            htmlTagConsumer.reset();
        }

        return Result.PASS;
    }

    /**
     * Picks the next kind from lastToken and the character at the offset: after a name, '=' is
     * EQUALS; after '=', a quote starts a quoted value. Otherwise a tag end is tried before
     * falling back to a name or an unquoted value. The INCOMPLETE token reaches parseNextToken's
     * default case and becomes Result.INCOMPLETE.
     */
    private HtmlTagAttributeSyntaxToken identifyNextToken(final DataWrapper oWrapper)
    {
        HtmlTagAttributeSyntaxToken next = null;

        if (lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME)
        {
            if (isAttributeEquals(oWrapper, oWrapper.offset))
            {
                next = HtmlTagAttributeSyntaxToken.EQUALS;
            }
            else
            {
                next = identifyEndOfTagToken(oWrapper);
                if (next == null)
                {
                    next = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        }
        else if (lastToken == HtmlTagAttributeSyntaxToken.EQUALS)
        {
            if (isQuotedAttributeValue(oWrapper, oWrapper.offset))
            {
                next = HtmlTagAttributeSyntaxToken.QUOTED_ATTRIBUTE_VALUE;
            }
            else
            {
                next = identifyEndOfTagToken(oWrapper);
                if (next == null)
                {
                    next = HtmlTagAttributeSyntaxToken.UNQUOTED_ATTRIBUTE_VALUE;
                }
            }
        }
        else if (lastToken != HtmlTagAttributeSyntaxToken.END_OF_TAG)
        {
            if (isAttributeEquals(oWrapper, oWrapper.offset))
            {
                next = HtmlTagAttributeSyntaxToken.EQUALS_WITHOUT_NAME;
            }
            else
            {
                next = identifyEndOfTagToken(oWrapper);
                if (next == null)
                {
                    next = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        }

        return next;
    }

    private Result parseNextToken(final HtmlTagAttributeSyntaxToken token, final DataWrapper oWrapper)
    {
        switch (token)
        {
            case TAG_NAME:
                return Result.PASS;
            case ATTRIBUTE_NAME:
                return parseAttributeName(oWrapper);
            case EQUALS:
            case EQUALS_WITHOUT_NAME:
                oWrapper.moveOffset(1);
                return Result.PASS;
            case UNQUOTED_ATTRIBUTE_VALUE:
                return parseUnquotedAttributeValue(oWrapper);
            case QUOTED_ATTRIBUTE_VALUE:
                return parseQuotedAttributeValue(oWrapper);
            case END_OF_TAG:
                return parseEndOfTag(oWrapper);
            default:
                return Result.INCOMPLETE;
        }
    }

    /**
     * Returns the offset after a tag end at a_offset: +2 for '/>', and +1 for '>' or for a '/'
     * followed by anything else. It returns a_offset unchanged when neither character is there,
     * and -1 when '/' is the last character. Example: '/>' at 10 gives 12.
     */
    static int skipEndOfTag(final DataWrapper oWrapper, final int a_offset)
    {
        int ret = a_offset;
        char c = oWrapper.charAt(ret);
        if (c == '/')
        {
            ret += 1;
            if (ret >= oWrapper.end)
            {
                return -1;
            }

            c = oWrapper.charAt(ret);
        }

        if (c == '>')
        {
            ret += 1;
        }

        return ret;
    }

    /**
     * Scans until whitespace, '=', '/' or anything skipEndOfTag steps over, leaves the offset
     * there and reports [start, offset) to the consumers. If the buffer ends first, INCOMPLETE
     * comes back with the offset still at start. Example: 'href="x"' at 0 stops at 4.
     */
    private Result parseAttributeName(final DataWrapper oWrapper)
    {
        final int start = oWrapper.offset;
        int offset = start;
        final int end = oWrapper.end;

        while (offset < end)
        {
            final int eotOffset = skipEndOfTag(oWrapper, offset);
            if (eotOffset < 0)
            {
                break;
            }

            final char ch = oWrapper.charAt(offset);
            // eotOffset <= offset means no tag end begins here, because skipEndOfTag then returns
            // offset itself.
            if (eotOffset <= offset && ch != '=' && ch != '/' && !LexerUtils.isWhitespace(oWrapper, offset))
            {
                ++offset;
                continue;
            }

            oWrapper.offset = offset;

            for (HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers())
            {
                Result result = htmlTagConsumer.consumeAttributeName(oWrapper, start, oWrapper.offset, activeHtmlTag);
                if (Result.PASS != result)
                {
                    return result;
                }
            }

            return Result.PASS;
        }

        return Result.INCOMPLETE;
    }

    /**
     * The first character is taken without checks, since identifyNextToken already ruled out a
     * quote and a tag end there. The value stops at whitespace or wherever skipEndOfTag moves
     * forward. The offset is left on that stop character, so consumers can inspect it as end.
     */
    private Result parseUnquotedAttributeValue(final DataWrapper oWrapper)
    {
        final int start = oWrapper.offset;

        int offset = start + 1;
        final int end = oWrapper.end;

        while (offset < end)
        {
            final int eotOffset = skipEndOfTag(oWrapper, offset);
            if (eotOffset < 0)
            {
                oWrapper.offset = offset;
                break;
            }

            if (eotOffset <= offset && !LexerUtils.isWhitespace(oWrapper, offset))
            {
                ++offset;
                continue;
            }

            oWrapper.offset = offset;
            for (HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers())
            {
                Result result = htmlTagConsumer.consumeUnquotedAttributeValue(oWrapper, start, oWrapper.offset);
                if (Result.PASS != result)
                {
                    return result;
                }
            }

            return Result.PASS;
        }

        return Result.INCOMPLETE;
    }

    /**
     * The opening quote's character ends the value at its next occurrence, with no escape
     * handling. Consumers get the range including both quotes: '"ab"' at 5 moves the offset to 9
     * and reports [5, 9). Without a closing quote the offset stays put.
     */
    private Result parseQuotedAttributeValue(final DataWrapper oWrapper)
    {
        final int start = oWrapper.offset;
        final char delim = oWrapper.charAt(start);

        for (int offset = start + 1, end = oWrapper.end; ; ++offset)
        {
            if (offset >= end)
            {
                return Result.INCOMPLETE;
            }

            if (oWrapper.charAt(offset) == delim)
            {
                oWrapper.offset = offset + 1;
                break;
            }
        }

        for (HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers())
        {
            Result result = htmlTagConsumer.consumeQuotedAttributeValue(oWrapper, start, oWrapper.offset);
            if (Result.PASS != result)
            {
                return result;
            }
        }

        return Result.PASS;
    }

    /**
     * The range is one character for '>' and two for '/>', which is how consumers tell them apart.
     * The lexer unloads only when every consumer passes.
     */
    private Result parseEndOfTag(final DataWrapper oWrapper)
    {
        final int start = oWrapper.offset;
        final int eotOffset = skipEndOfTag(oWrapper, start);

        if (eotOffset < 0)
        {
            return Result.INCOMPLETE;
        }

        oWrapper.offset = eotOffset;

        for (HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers())
        {
            Result result = htmlTagConsumer.consumeTagEnd(oWrapper, start, oWrapper.offset, activeHtmlTag);
            if (Result.PASS != result)
            {
                return result;
            }
        }

        return lexerState.unloadLexer(this, oWrapper);
    }

    /**
     * Returns END_OF_TAG when a tag end starts at the offset, and INCOMPLETE for a trailing '/'.
     * Null lets the caller pick an attribute token.
     */
    private static HtmlTagAttributeSyntaxToken identifyEndOfTagToken(final DataWrapper oWrapper)
    {
        final int start = oWrapper.offset;

        final int eotOffset = skipEndOfTag(oWrapper, start);

        if (eotOffset > start)
        {
            return HtmlTagAttributeSyntaxToken.END_OF_TAG;
        }
        else if (eotOffset < 0)
        {
            return HtmlTagAttributeSyntaxToken.INCOMPLETE;
        }

        return null;
    }

    private boolean isAttributeEquals(final DataWrapper oWrapper, final int offset)
    {
        return oWrapper.charAt(offset) == '=';
    }

    private boolean isQuotedAttributeValue(final DataWrapper oWrapper, final int offset)
    {
        return oWrapper.charAt(offset) == '\'' || oWrapper.charAt(offset) == '"';
    }

    /**
     * Finds the tag end while stepping over quoted values. After each '=', characters up to and
     * including space are skipped, and a quote there makes the scan jump to its partner, so a '>'
     * inside is ignored. Example: 'a="x>y">' jumps to the quote at 6 and returns true with the
     * offset at 8. With no '>' it returns false and leaves the offset alone.
     */
    private static boolean rapidParseToEnd(final DataWrapper oWrapper, final int a_offset)
    {
        char c;
        int q;

        for (int end = oWrapper.end, offset = a_offset; offset < end; ++offset)
        {
            c = oWrapper.charAt(offset);
            if (c == '=')
            {
                ++offset;

                while (offset < end)
                {
                    c = oWrapper.charAt(offset);
                    if (c > ' ')
                    {
                        break;
                    }

                    ++offset;
                }

                if (c == '"' || c == '\'')
                {
                    q = oWrapper.indexOf(c, offset + 1);
                    offset = q >= 0 ? q : end;
                }
                else if (c == '>')
                {
                    oWrapper.offset = offset + 1;
                    return true;
                }
            }
            else if (c == '>')
            {
                oWrapper.offset = offset + 1;
                return true;
            }
        }

        return false;
    }

    void setActiveTagToken(HtmlTagToken a_htmlTagToken)
    {
        activeHtmlTag = a_htmlTagToken;
    }

    HtmlTagToken getActiveHtmlTag()
    {
        return activeHtmlTag;
    }
}
