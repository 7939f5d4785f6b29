/*
 * Streams JSON tokens to an Appendable and inserts commas by tracking a single needsComma flag.
 * Nesting is not checked, so the caller must call the begin and end methods in balanced order.
 */
package valvirel.core.utils.json;

import java.io.IOException;

public final class JsonWriter {
	private final Appendable target;
	private boolean needsComma;

	public JsonWriter(Appendable target) {
		this.target = target;
	}

	public JsonWriter put(int o) throws IOException {
		prepareNextValue();
		target.append(Integer.toString(o));
		return this;
	}

	public JsonWriter put(String key, int o) throws IOException {
		putKey(key);
		put(o);
		return this;
	}

	public JsonWriter put(long o) throws IOException {
		prepareNextValue();
		target.append(Long.toString(o));
		return this;
	}

	public JsonWriter put(String key, long o) throws IOException {
		putKey(key);
		put(o);
		return this;
	}

	public JsonWriter put(boolean b) throws IOException {
		prepareNextValue();
		target.append(b ? "true" : "false");
		return this;
	}

	public JsonWriter put(String key, boolean b) throws IOException {
		putKey(key);
		put(b);
		return this;
	}

	public JsonWriter put(String o) throws IOException {
		prepareNextValue();
		JsonStrings.appendTo(target, o);
		return this;
	}

	public JsonWriter put(String key, String o) throws IOException {
		putKey(key);
		put(o);
		return this;
	}

	/**
	 * The key's own prepareNextValue writes any needed comma, then needsComma is cleared so the
	 * value that follows is not preceded by one. For example, beginObject, put("a",1), put("b",2),
	 * endObject writes {"a":1,"b":2}.
	 */
	public JsonWriter putKey(String key) throws IOException {
		if (key == null) throw new NullPointerException("JSON Key could not be null");
		prepareNextValue();
		JsonStrings.appendTo(target, key);
		target.append(':');
		needsComma = false;
		return this;
	}

	public JsonWriter beginObject() throws IOException {
		prepareNextValue();
		target.append('{');
		needsComma = false;
		return this;
	}

	public JsonWriter beginObject(String key) throws IOException {
		putKey(key);
		beginObject();
		return this;
	}

	/**
	 * Closing brackets skip prepareNextValue, so no comma comes before them, and they set
	 * needsComma so a following sibling gets one.
	 */
	public JsonWriter endObject() throws IOException {
		target.append('}');
		needsComma = true;
		return this;
	}

	public JsonWriter beginArray() throws IOException {
		prepareNextValue();
		target.append('[');
		needsComma = false;
		return this;
	}

	public JsonWriter beginArray(String key) throws IOException {
		putKey(key);
		beginArray();
		return this;
	}

	public JsonWriter endArray() throws IOException {
		target.append(']');
		needsComma = true;
		return this;
	}

	/**
	 * Writes a comma before every value except the first in a container or the one right after a
	 * key; in those two cases it only sets the flag.
	 */
	private JsonWriter prepareNextValue() throws IOException {
		if (needsComma) {
			target.append(',');
		} else {
			needsComma = true;
		}
		return this;
	}
}
