/*
 * Forwards every character and string to both a Murmur3 hasher and a string builder, so the
 * returned hash and the readable text describe the same input; each append returns this for
 * chaining.
 */
package valvirel.core.patch.cg.checksum;

public final class DualCanonicalTextConsumer implements CanonicalTextConsumer
{
	@Override
	public CanonicalTextConsumer append (char c) {
		hashConsumer.append(c);
		toStringConsumer.append(c);
		return this;
	}

	@Override
	public CanonicalTextConsumer append (String s) {
		hashConsumer.append(s);
		toStringConsumer.append(s);

		return this;
	}

	public final String getString () { return toStringConsumer.getString(); }

	public int finishAndGetHash () { return hashConsumer.finish(); }

	private final Murmur3TextConsumer hashConsumer = new Murmur3TextConsumer();
	private final ToStringCanonicalTextConsumer toStringConsumer = new ToStringCanonicalTextConsumer();
}
