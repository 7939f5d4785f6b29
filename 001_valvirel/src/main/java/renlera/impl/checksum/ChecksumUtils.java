package renlera.impl.checksum;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The checksum a patch's {@code function(..., checksums: [...])} is compared with: the SHA-256 of the class file, in
 * lower case hex.
 */
public final class ChecksumUtils {

	private ChecksumUtils() {
	}

	public static String generateChecksumForClassBytes(byte[] classBytes, PrintWriter debug) throws NoSuchAlgorithmException {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(classBytes);
		final StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		debug.println("class checksum " + hex + " (" + classBytes.length + " bytes)");
		debug.flush();
		return hex.toString();
	}
}
