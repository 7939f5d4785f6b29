/*
 * Loads class patches from zip archives, either from every regular file in a directory or from a
 * single archive, and reports progress to sensor callbacks. Entries ending in the patch suffix are
 * read whole and parsed by ClassPatch.parse. Each result is wrapped in a PatchDescription carrying
 * the archive name and added to a shared collection. An IOException aborts the current archive
 * after the archive sensor is told and is then rethrown; at directory level it ends the whole
 * scan.
 */
package valvirel.core.patch.cg.patchfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import valvirel.core.patch.cg.bytes.ByteSequence;

public class ClassPatchLoader {
	private static final String PATCH_SUFFIX = ".classpatch";
	
	public static Collection<PatchDescription> loadPatchesFromDirectory(File patchesDir, MultiPatchLoadSensor sensor)
	{
		final Collection<PatchDescription> allLoadedPatches = new ArrayList<PatchDescription>();
		
		sensor.loadingStarted(patchesDir);
		try {
			
			// Only regular files are taken, whatever their extension, and each one is opened as a
			// zip archive.
			final File[] archives = patchesDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});
			// listFiles returns null when the directory is missing or unreadable
			if (archives != null) {
				// Sorting makes archives load, and patches accumulate, in path order.
				Arrays.sort(archives);
				
				for (final File archive: archives) {
					final PatchArchiveLoadSensor archiveSensor = sensor.patchArchiveFound(archive);
					loadPatchesFromArchiveInto(allLoadedPatches, archive.getName(), archive, archiveSensor);
				}
			}
			
		
		} catch (IOException e) {
			// Reached on the first failing archive; later archives are skipped, but patches
			// already collected are kept and returned.
			sensor.loadingFailed(e);
		}
		// Called on success and failure alike, with the count loaded so far.
		sensor.loadingFinished(allLoadedPatches.size());
		
		return allLoadedPatches;
	}
	
	
	/**
	 * Single-archive entry point: results go into a new collection, and any IOException propagates
	 * to the caller after the sensor is told.
	 */
	public static Collection<PatchDescription> loadPatchesFromArchive(String archiveName, File archiveFile,
		PatchArchiveLoadSensor sensor) throws IOException
	{
		final Collection<PatchDescription> patches = new ArrayList<PatchDescription>();
		
		loadPatchesFromArchiveInto(patches, archiveName, archiveFile, sensor);
		
		return patches;
	}
	
	private static void loadPatchesFromArchiveInto(Collection<PatchDescription> allPatches, String archiveName, File archiveFile,
		PatchArchiveLoadSensor sensor) throws IOException
	{
		final FileInputStream fstream = new FileInputStream(archiveFile);
		
		try {
			final BufferedInputStream bstream = new BufferedInputStream(fstream);
			
			try {
				loadPatchesFromArchiveStreamInto(allPatches, archiveName, bstream, sensor);
			} finally {
				bstream.close();
			}
		} catch (IOException e) {
			// The archive sensor hears of the failure before it is rethrown to the directory loop.
			sensor.archiveLoadFailure(e);
			throw e;
		} finally {
			fstream.close();
		}
	}
	
	private static void loadPatchesFromArchiveStreamInto(Collection<PatchDescription> allPatches, String archiveName, InputStream archiveStream,
		PatchArchiveLoadSensor sensor) throws IOException
	{
		final ZipInputStream zstream = new ZipInputStream(archiveStream);
		try {
			ZipEntry zentry = zstream.getNextEntry();
			while (zentry != null) {
				if (!zentry.isDirectory()) {
					final String entryName = zentry.getName();
					if (!entryName.endsWith(PATCH_SUFFIX)) {
						sensor.nonPatchEntry(zentry.getName());
					} else {
						// The patch name is the entry name without the suffix, so
						// a/b/Foo.classpatch gives a/b/Foo, keeping its path within the archive.
						final String patchName = entryName.substring(0, entryName.length() - PATCH_SUFFIX.length());
						sensor.loadingPatch(entryName, patchName);
						
						try {
							final byte[] contents = loadBytes(zstream, (int)zentry.getSize());
							final ClassPatch patch = ClassPatch.parse(new ByteSequence(contents));
							final PatchDescription patchDescription = new PatchDescription(archiveName, patch);
							allPatches.add(patchDescription);
							
							// success
							sensor.loadSuccess(archiveName, patchName, patchDescription);
						} catch (IOException e) {
							// failure
							sensor.loadFailure(archiveName, patchName, e);
							// Rethrowing ends the whole archive, so entries after a failing one
							// are never read.
							throw e;
						}
					}
				}
				
				// next
				zentry = zstream.getNextEntry();
			}
		} finally {
			zstream.close();
		}
	}
	
	private static byte[] loadBytes(InputStream stream, int guessExpectedByteCount) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] tempBuffer = new byte[4096];
		int read = stream.read(tempBuffer);
		// ZipInputStream returns -1 at the end of the current entry, so this copies exactly one
		// entry's bytes, in 4096-byte chunks.
		while (read >= 0) {
			buffer.write(tempBuffer, 0, read);
			read = stream.read(tempBuffer);
		}
		return buffer.toByteArray();
	}
}
