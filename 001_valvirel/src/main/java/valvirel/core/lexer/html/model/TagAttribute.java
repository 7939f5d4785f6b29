/*
 * Pairs an attribute token with a mutable value and keeps the value it was created with, so reset
 * can restore that default.
 */
package valvirel.core.lexer.html.model;

public class TagAttribute {
	private final HtmlAttributeToken htmlAttributeToken;
	private final String attributeOriginalValue;
	private String attributeValue;

	/**
	 * Package-private, so instances are created inside this package, such as by
	 * FormTagAttributeStore with its defaults.
	 */
	TagAttribute(HtmlAttributeToken htmlAttributeToken, String attributeValue) {
		super();
		this.htmlAttributeToken = htmlAttributeToken;
		this.attributeValue = attributeValue;
		this.attributeOriginalValue = attributeValue; 
	}
	
	public HtmlAttributeToken getHtmlAttributeToken() {
		return htmlAttributeToken;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	void reset() {
		attributeValue = attributeOriginalValue;
	}

	
	/**
	 * The creation value is printed under the label attributeDefaultValue.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("TagAttribute [")
								  .append("htmlAttributeToken=").append(htmlAttributeToken).append(",") 
								  .append("attributeValue=").append(attributeValue).append(",")
								  .append("attributeDefaultValue=").append(attributeOriginalValue) 
								  .append("]")
								  .toString();
	}	
}
