/*
 * Consumes an HTML comment body until it finds "-->" or "--!>", then moves past the terminator and
 * unloads itself through the shared LexerState. It scans only '-' characters. When a possible
 * terminator is cut off by the chunk end, it returns INCOMPLETE at that '-', so StreamingLexer
 * stores the tail and rescans it joined with the next chunk.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;

public final class HtmlCommentLexer extends SpecializedLexer {

    public static final String START_OF_COMMENT = "<!--";
    public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();

    public static final String END_OF_COMMENT = "-->";
    public static final int END_OF_COMMENT_LENGTH = END_OF_COMMENT.length();
    private static final char END_OF_COMMENT_CHAR0 = END_OF_COMMENT.charAt(0);

    private static final String END_OF_BANG_COMMENT = "--!>";
    private static final int END_OF_BANG_COMMENT_LENGTH = END_OF_BANG_COMMENT.length();

    private final LexerState lexerState;

    HtmlCommentLexer(StringDataWrapperFactory stringDataWrapperFactory, LexerState lexerState) {
        super(stringDataWrapperFactory);

        this.lexerState = lexerState;
    }

    @Override
    public Result lex(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;
        final int end = dataWrapper.end;

        while (offset < end) {
            offset = dataWrapper.indexOf(END_OF_COMMENT_CHAR0, offset);
            if (offset < 0 || offset >= end) {
                dataWrapper.offset = end;
                return Result.PASS;
            }
            // At least three chars from the '-' are needed to decide; a chunk ending in "--", for
            // example, stops here.
            if (offset + END_OF_COMMENT_LENGTH > end) {
                return incompleteAtOffset(dataWrapper, offset);
            }
            if (dataWrapper.charAt(offset + 1) == '-') {
                switch (dataWrapper.charAt(offset + 2)) {
                    // On three dashes, advancing by one lets "--->" match at the next position:
                    // "a--->" finishes at index 5.
                    case '-':
                        offset++;
                        continue;
                    case '!':
                        // The bang form needs a fourth char; without one, the tail is kept as
                        // INCOMPLETE.
                        if (offset + 3 < end) {
                            if (dataWrapper.charAt(offset + 3) == '>') {
                                return fullMatchEndOfComment(dataWrapper, offset + END_OF_BANG_COMMENT_LENGTH);
                            }
                        } else {
                            return incompleteAtOffset(dataWrapper, offset);
                        }
                        // "--!" not followed by '>' ends nothing, so those three chars are
                        // skipped.
                        offset += 3;
                        continue;
                    case '>':
                        return fullMatchEndOfComment(dataWrapper, offset + END_OF_COMMENT_LENGTH);
                    default:
                        offset++;
                        continue;
                }
            }
            offset++;
        }
        dataWrapper.offset = end;
        return Result.PASS;
    }

    private Result incompleteAtOffset(DataWrapper wrapper, int offset) {
        wrapper.offset = offset;

        return Result.INCOMPLETE;
    }

    private Result fullMatchEndOfComment(DataWrapper wrapper, int offset) {
        wrapper.offset = offset;

        return lexerState.unloadLexer(this, wrapper);
    }
}
