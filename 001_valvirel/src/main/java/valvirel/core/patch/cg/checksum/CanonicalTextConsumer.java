package valvirel.core.patch.cg.checksum;

/**
 * Receives the canonical text of a class file, piece by piece (to hash it, print it, or both).
 */
public interface CanonicalTextConsumer
{
	CanonicalTextConsumer append (char c);

	CanonicalTextConsumer append (String s);
}
