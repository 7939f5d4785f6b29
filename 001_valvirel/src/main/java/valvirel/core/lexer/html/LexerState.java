package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;

/**
 * Responsible to handle state of html lexer.
 */
class LexerState
{
    /**
     * Holds at most one loaded lexer, or null.
     */
    private SpecializedLexer specializedLexer;

    /**
     * Loads lexer and calls loaded method of that lexer.
     * @param lexer Lexer that needs to be set as specializedLexer and loaded.
     * @param oWrapper DataWrapper containing the data.
     * @return Result of loading process.
     */
    Result loadLexer(final SpecializedLexer lexer, final DataWrapper oWrapper)
    {
        specializedLexer = lexer;
        // The field is set before loaded runs, so loaded may unload the lexer again at once.
        return specializedLexer.loaded(oWrapper);
    }

    public StreamingLexer getLoadedLexer()
    {
        return specializedLexer;
    }

    /**
     * Unloads the given lexer and sets specializedLexer to null.
     * @param lexer Lexer that needs to be unloaded.
     * @param oWrapper DataWrapper containing the data.
     * @return Result of unloading process.
     */
    Result unloadLexer(final SpecializedLexer lexer, final DataWrapper oWrapper)
    {
        // Cleared before unloaded runs, so getLoadedLexer returns null during that callback.
        specializedLexer = null;

        return lexer.unloaded(oWrapper);
    }
}
