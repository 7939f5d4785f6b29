package valvirel.core.lexer.html.model;

/**
 * The HTML attributes that carry a link or a form's target, with the name they are written under.
 */
public enum HtmlAttributeToken {
	HREF("href"),
	SRC("src"),
	ACTION("action"),
	METHOD("method");

	public final String keyword;

	HtmlAttributeToken(final String keyword) {
		this.keyword = keyword;
	}
}
