/*
 * Computes an MD5 hex checksum of a file's whole content, read through FileOperations.fileContent,
 * and logs it at debug level. A missing or empty file short-circuits to a digest of zero bytes
 * that is computed once.
 */
package oceanic.localfs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oceanic.logger.Logger;

public final class ChecksumUtils {
	
	private ChecksumUtils(){}

	final private static String EMPTY_FILE_MD5_HASH = md5hash("".getBytes());

	public static String calculateMd5Checksum(Logger logger, File file)
	{
		try
		{
			if (!file.exists()  ||  file.length() == 0)
				return EMPTY_FILE_MD5_HASH; // save time calculating MD5
			String md5hash = md5hash(FileOperations.fileContent(file));
			logger.debug("MD5 checksum of file (" + file.getCanonicalPath() + ") is: " + md5hash);
			return md5hash;
		}
		catch(IOException ignore)
		{
			return null;
		}
	}
	
	private static String md5hash(byte[] value)
	{
		final byte[] md5 = md5digest(value);
		// Signum 1 makes the digest read as a non-negative number. Leading zero hex digits are
		// dropped, so the result can be shorter than 32 characters.
		return new BigInteger(1, md5).toString(16);
	}
	
	private static byte[] md5digest(byte[] content)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return md5.digest(content);
		} catch (NoSuchAlgorithmException ignore){
			return new byte[0];
		}
	}
	
}
