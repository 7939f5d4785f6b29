package valvirel.core.utils.json;

import java.io.IOException;

/**
 * Writes strings as JSON string literals.
 */
final class JsonStrings {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private JsonStrings() {
	}

	/**
	 * Appends the string quoted, with '"', '\\' and the control characters escaped; null is appended as null.
	 */
	static void appendTo(Appendable target, String s) throws IOException {
		if (s == null) {
			target.append("null");
			return;
		}
		target.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': target.append("\\\""); break;
				case '\\': target.append("\\\\"); break;
				case '\b': target.append("\\b"); break;
				case '\f': target.append("\\f"); break;
				case '\n': target.append("\\n"); break;
				case '\r': target.append("\\r"); break;
				case '\t': target.append("\\t"); break;
				default:
					if (c < 0x20) {
						target.append("\\u00").append(HEX[c >> 4]).append(HEX[c & 0xf]);
					} else {
						target.append(c);
					}
			}
		}
		target.append('"');
	}
}
