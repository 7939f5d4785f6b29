package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * Base for lexers switched in and out through LexerState. Both hooks default to PASS and do
 * nothing.
 */
abstract class SpecializedLexer extends StreamingLexer
{
    public SpecializedLexer(StringDataWrapperFactory a_wrapperFactory)
    {
        super(a_wrapperFactory);
    }

    /**
     * Method allows the lexer to get prepared and ready prior to its "engagement".
     * @param oWrapper           data buffer
     * @return result of the method
     */
    protected Result loaded(final DataWrapper oWrapper)
    {
        return Result.PASS;
    }

    /**
     * Method is called after lexer finished the parsing process, allows it to reset its extra data
     *
     * @param oWrapper           data buffer
     * @return result of the method
     */
    protected Result unloaded(final DataWrapper oWrapper)
    {
        return Result.PASS;
    }
}
