/*
 * Static helpers for the local file system: streaming bytes into a file with a size cap, reading a
 * file fully, appending lines, checking writability and keeping numbered backup copies. makeBackup
 * creates a backups folder beside the file, picks the first free numbered name there and copies
 * the file into it, retrying on IOException.
 */
package oceanic.localfs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import oceanic.logger.Logger;

public final class FileOperations {
	
	public static final String TEMP_FILE_EXTENSION = ".tmp";
	private static final String BACKUPS_SUBFOLDER_NAME = "backups";
	private static final int MAX_ATTEMPTS_TO_MOVE_FILE = 3;
	
	private static final int BYTE_BUFFER_SIZE = 4096;
	
	// Used by LocalPropertyFilesEditor
	static final String TEMP_FILE_SUFFIX = "000";
	
	private FileOperations()
	{
	}
	
	static void verifyFilePermissions(File file) throws IOException
	{
		if(!file.canWrite()){
			throw new IOException("Unable to write to " + file.getCanonicalPath());
		}
	}

	public static int transferContent(InputStream is, File file, int sizeLimit) throws IOException
	{
		int transferedBytes = 0, length;
		OutputStream outStream = new FileOutputStream(file);
		byte[] buffer = new byte[BYTE_BUFFER_SIZE];

		// The cap is checked after each read and before writing, so a chunk is written whenever
		// fewer than sizeLimit bytes have gone out so far. With sizeLimit 10 and a first read of
		// 4096 bytes, all 4096 are written and 4096 is returned.
		while (-1 != (length = is.read(buffer)) && sizeLimit > transferedBytes) {
			outStream.write(buffer, 0, length);
			transferedBytes += length;
		}
		outStream.close();

		return transferedBytes;
	}

	/**
	 * Starts from the file itself, which exists when called from makeBackup, then tries
	 * backups/<name>001, 002 and so on. If 001 and 002 exist, <name>003 is returned.
	 */
	private static File getNextBackupFileName(File file)
	{
		File backupFile = file;
		int i = 1;

		while (backupFile.exists()) {
			final String fileNameSuffix = String.format("%03d", i);
			backupFile = new File(getAbsoluteBackupFolder(file), file.getName() + fileNameSuffix);
			i++;
		}

		return backupFile;
	}
	
	public static void makeBackup(Logger logger, File file) throws IOException
	{
		if (!file.exists())
			return;
		getAbsoluteBackupFolder(file).mkdirs();
		for (int currentAttempt = 0;;) {
			try {
				copy(file, getNextBackupFileName(file));
				break;
			}
			catch (IOException exception) {
				// Failures are counted, so up to four copies are attempted. After the last one the
				// error is logged at debug level and swallowed rather than thrown.
				if (++currentAttempt > MAX_ATTEMPTS_TO_MOVE_FILE) {
					logger.debug("Failed to backup " + file.getAbsolutePath() + " in " + currentAttempt + " attempts. " + exception.getMessage());
					break;
				}
			}
		}
	}

	private static File getAbsoluteBackupFolder(File file)
	{
		return new File(file.getAbsoluteFile().getParentFile(), BACKUPS_SUBFOLDER_NAME);
	}
	
	private static void copy(File sourceFile, File destFile) throws IOException
	{
		if (!destFile.exists())
			destFile.createNewFile();
		InputStream source = null;
		OutputStream destination = null;

		try {
			source = new FileInputStream(sourceFile);
			destination = new FileOutputStream(destFile);
			byte[] buffer = new byte[BYTE_BUFFER_SIZE];

			int length;
			while ((length = source.read(buffer)) > 0)
				destination.write(buffer, 0, length);
		}
		finally {
			if (source != null)
				source.close();
			if (destination != null)
				destination.close();
		}
	}
	
	static byte[] fileContent(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte[] data = new byte[BYTE_BUFFER_SIZE];
		int nRead;
		while ((nRead = is.read(data, 0, data.length)) != -1)
			buffer.write(data, 0, nRead);

		is.close();
		return buffer.toByteArray();
	}
	
	static void append(File file, String lines) throws IOException
	{
		// FileWriter opens in append mode, and println adds the platform line separator after the
		// given text.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
		out.println(lines);
		out.close();
	}
	
}
