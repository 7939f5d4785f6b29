/*
 * Tracks the action and method attributes of one form tag, starting from an empty action and a
 * method of GET. Values are written through first-wins setters, while a separate pair of found
 * flags is set directly by the caller. reset returns everything to the constructed state, so one
 * instance can be reused for the next form.
 */
package valvirel.core.lexer.html.model;

public class FormTagAttributeStore {
	private TagAttribute actionTagAttribute;
	private TagAttribute methodTagAttribute;
	private boolean actionTagAttributeFound;
	private boolean methodTagAttributeFound;
	private boolean actionTagAttributeValueFound;
	private boolean methodTagAttributeValueFound;

	public FormTagAttributeStore() {
		super();
		actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
		methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");
		actionTagAttributeFound = false;
		methodTagAttributeFound = false;
		actionTagAttributeValueFound = false;
		methodTagAttributeValueFound = false;
	}

	public TagAttribute getActionAttribute() {
		return actionTagAttribute;
	}

	public TagAttribute getMethodAttribute() {
		return methodTagAttribute;
	}

	/**
	 * Only the first value after construction or reset is stored, and later calls are ignored; for
	 * example post followed by get leaves the method as post.
	 */
	public void setMethodTagAttributeValue(String tmMethodAttributeValue) {
		if (!methodTagAttributeValueFound) {
			methodTagAttribute.setAttributeValue(tmMethodAttributeValue);
			methodTagAttributeValueFound = true;
		}
	}

	public void setActionTagAttributeValue(String tmActionAttributeValue) {
		if (!actionTagAttributeValueFound) {
			actionTagAttribute.setAttributeValue(tmActionAttributeValue);
			actionTagAttributeValueFound = true;
		}
	}

	public boolean isActionTagAttributeFound() {
		return actionTagAttributeFound;
	}

	public void setActionTagAttributeFound(boolean actionTagAttributeFound) {
		this.actionTagAttributeFound = actionTagAttributeFound;
	}

	public boolean isMethodTagAttributeFound() {
		return methodTagAttributeFound;
	}

	public void setMethodTagAttributeFound(boolean methodTagAttributeFound) {
		this.methodTagAttributeFound = methodTagAttributeFound;
	}

	/**
	 * TagAttribute.reset restores the constructor defaults, empty and GET, and clearing the value
	 * flags lets the next setter calls write again.
	 */
	public void reset() {
		actionTagAttribute.reset();
		methodTagAttribute.reset();
		actionTagAttributeFound = false;
		methodTagAttributeFound = false;
		actionTagAttributeValueFound = false;
		methodTagAttributeValueFound = false;
	}
}
