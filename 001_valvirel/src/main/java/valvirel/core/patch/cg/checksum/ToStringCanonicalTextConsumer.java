/*
 * Collects every appended character and string, in order, in one builder, so getString returns all
 * the canonical text appended so far.
 */
package valvirel.core.patch.cg.checksum;

public class ToStringCanonicalTextConsumer implements CanonicalTextConsumer {
	private final StringBuilder builder = new StringBuilder();

	@Override
	public CanonicalTextConsumer append(final char ch) {
		builder.append(ch);
		return this;
	}

	@Override
	public CanonicalTextConsumer append(final String string) {
		builder.append(string);
		return this;
	}

	public final String getString() {
		return builder.toString();
	}
}
