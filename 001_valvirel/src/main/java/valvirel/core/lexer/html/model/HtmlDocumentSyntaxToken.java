package valvirel.core.lexer.html.model;

/**
 * What the data at the current offset of an HTML document starts.
 */
public enum HtmlDocumentSyntaxToken {
	START_TAG,
	END_TAG,
	CONTENT,
	COMMENT,
	BOGUS_COMMENT,
	DOCTYPE,
	INCOMPLETE
}
