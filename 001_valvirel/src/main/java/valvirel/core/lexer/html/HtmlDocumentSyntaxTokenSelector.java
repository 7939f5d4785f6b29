/*
 * Classifies the markup at the wrapper's offset as content, start tag, end tag, comment, DOCTYPE
 * or bogus comment, or as INCOMPLETE when the chunk ends before the kind can be known.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;

final class HtmlDocumentSyntaxTokenSelector {

    static HtmlDocumentSyntaxToken identify(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;
        char chr;

        //Content
        if ((chr = dataWrapper.charAt(offset)) != '<')
            return HtmlDocumentSyntaxToken.CONTENT;

        // Three chars from the '<' are needed, because an end tag is told apart by the char after
        // "</".
        if (offset + 2 >= dataWrapper.end) {
            return HtmlDocumentSyntaxToken.INCOMPLETE;
        }

        //Start Tag
        chr = dataWrapper.charAt(offset + 1);
        if (LexerUtils.isAsciiLetter(chr)) {
            return HtmlDocumentSyntaxToken.START_TAG;
        }

        //End Tag
        if (chr == '/') {
            if (LexerUtils.isAsciiLetter(dataWrapper.charAt(offset + 2))) {
                return HtmlDocumentSyntaxToken.END_TAG;
            }
            return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }

        // MarkupDeclaration
        if (chr == '!') {
            return identifyMarkupDeclarationToken(dataWrapper);
        }

        // Bogus Comment
        if (chr == '?') {
            return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }

        //Content
        return HtmlDocumentSyntaxToken.CONTENT;
    }

    private static HtmlDocumentSyntaxToken identifyMarkupDeclarationToken(DataWrapper dataWrapper) {
        //Comment Start
        final int comment;

        // A count above 2 means "<!-" matched. The full 4 is a comment, and anything between is
        // INCOMPLETE so the opener can be rechecked with more data; "<!-" at the end of a chunk,
        // for example, gives 3.
        if ((comment = dataWrapper.match(HtmlCommentLexer.START_OF_COMMENT)) > 2) {
            return comment == HtmlCommentLexer.START_OF_COMMENT_LENGTH ?
                    HtmlDocumentSyntaxToken.COMMENT :
                    HtmlDocumentSyntaxToken.INCOMPLETE;
        }

        //DOCTYPE Start
        int docType;
        // The same rule applies case-insensitively to "<!DOCTYPE": a chunk ending in "<!doc" gives
        // 5 and INCOMPLETE.
        if ((docType = dataWrapper.matchIgnoreCase(HtmlDocTypeLexer.START_OF_DOCTYPE)) > 2) {
            return docType == HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH ?
                    HtmlDocumentSyntaxToken.DOCTYPE :
                    HtmlDocumentSyntaxToken.INCOMPLETE;
        }

        //Bogus Comment
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
    }

}
