/*
 * Hashes text incrementally by packing characters in pairs into 32-bit blocks, with the first
 * character in the high 16 bits. An odd character is held until its partner arrives, and the
 * parity of the character count says whether one is held.
 */
package valvirel.core.patch.cg.checksum;

public final class Murmur3TextConsumer implements CanonicalTextConsumer
{
	public Murmur3TextConsumer () { this(Murmur3.STRING_SEED); }

	public int finish () {
		int hash = this.hash;
		if (hasUnpairedChar()) hash = Murmur3.mixLast(hash, unpairedChar);

		// Length is passed in bytes, two per char: "abc" mixes one block, folds the held 'c' last
		// and finishes with 6.
		return Murmur3.finish(hash, length * Character.BYTES);
	}

	@Override
	public CanonicalTextConsumer append (char c) {
		if (hasUnpairedChar()) {
			hash = mixHash(hash, unpairedChar, c);
		}
		else unpairedChar = c;

		++length;
		return this;
	}

	@Override
	public CanonicalTextConsumer append (String s) {
		int hash = this.hash;
		int end = s.length() - 1, i = 0;

		if (hasUnpairedChar() && end >= 0) {
			hash = mixHash(hash, unpairedChar, s.charAt(i++));
		}

		while (i < end) {
			hash = mixHash(hash, s.charAt(i++), s.charAt(i++));
		}

		if (i == end) unpairedChar = s.charAt(i);

		this.length += s.length();
		this.hash = hash;
		return this;
	}

	Murmur3TextConsumer (int seed) { this.hash = seed; }

	private boolean hasUnpairedChar () { return (length & 1) != 0; }

	private int mixHash (int hash, char v1, char v2) {
		return Murmur3.mixMiddle(hash, v1 << 16 | v2);
	}

	private int hash;
	private int length;
	private char unpairedChar;
}
