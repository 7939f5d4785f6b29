/*
 * Skips the rest of a DOCTYPE declaration up to the first '>' and unloads itself through the
 * shared LexerState. When no '>' lies before end, it consumes the whole chunk with PASS so the
 * search continues in the next chunk.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;

final class HtmlDocTypeLexer extends SpecializedLexer {

    /**
     * The token selector matches this case-insensitively, and its length decides whether a partial
     * match counts as INCOMPLETE.
     */
    static final String START_OF_DOCTYPE = "<!DOCTYPE";
    static final int START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();

    private final static String END_OF_DOCTYPE = ">";
    private static final int END_OF_DOCTYPE_LENGTH = END_OF_DOCTYPE.length();
    private static final char END_OF_DOCTYPE_CHAR0 = END_OF_DOCTYPE.charAt(0);

    private final LexerState lexerState;

    HtmlDocTypeLexer(StringDataWrapperFactory stringDataWrapperFactory, LexerState lexerState) {
        super(stringDataWrapperFactory);

        this.lexerState = lexerState;
    }

    @Override
    public Result lex(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;
        final int end = dataWrapper.end;

        if (offset < end) {
            offset = dataWrapper.indexOf(END_OF_DOCTYPE_CHAR0, offset);
            if (offset >= 0 && offset < end) {
                dataWrapper.offset = offset + END_OF_DOCTYPE_LENGTH;
                return lexerState.unloadLexer(this, dataWrapper);
            }
        }
        dataWrapper.offset = end;
        return Result.PASS;
    }

}
