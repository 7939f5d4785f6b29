/*
 * 32-bit MurmurHash3 primitives. mixMiddle folds one full 4-byte block into the running hash, and
 * mixLast folds a trailing partial block without the rotate-multiply-add step. finish applies the
 * length and the final avalanche.
 */
package valvirel.core.patch.cg.checksum;

final class Murmur3
{
	private static int scramble (int k) { return Integer.rotateLeft(k * C1, R1) * C2; }

	static int mixMiddle (int hash, int data) { return Integer.rotateLeft(hash ^ scramble(data), R2) * M + N; }

	static int mixLast (int hash, int data) { return hash ^ scramble(data); }

	static int finish (int hash, int charsHashed)
	{
		hash ^= charsHashed;
		hash = (hash ^ hash >>> 16) * 0x85EBCA6B;
		hash = (hash ^ hash >>> 13) * 0xC2B2AE35;
		hash ^= hash >>> 16;
		return hash;
	}

	private static final int C1 = 0xCC9E2D51;
	private static final int C2 = 0x1B873593;
	private static final int R1 = 15;
	private static final int R2 = 13;
	private static final int M = 5;
	private static final int N = 0xE6546B64;

	static final int STRING_SEED = 0xE058D745;
}
