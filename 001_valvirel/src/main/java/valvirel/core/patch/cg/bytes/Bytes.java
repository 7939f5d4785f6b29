package valvirel.core.patch.cg.bytes;

/**
 * A piece of class or patch file content that knows its size and can copy itself into a byte array.
 */
public interface Bytes
{
	int getByteCount ();

	void copyTo (byte [] bytes, int offset);
}
