/*
 * Logs per-entry outcomes of reading one patch archive, prefixing each line with the archive file
 * name so entries from different archives can be told apart in a shared log; the entry callbacks
 * write under the shared lock and flush.
 */
package valvirel.core.patch.cg;

import java.io.PrintWriter;

import valvirel.core.patch.cg.patchfile.PatchArchiveLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchDescription;

public class DebugPrintPatchArchiveLoadSensor
	implements PatchArchiveLoadSensor
{
	private final PrintWriter writer;
	private final Object lock;
	/**
	 * Archive name only, as passed by DebugPatchLoadSensor.patchArchiveFound; it appears in every
	 * line this class writes.
	 */
	private final String fileName;

	/**
	 * Package-private constructor: instances come from code in this package, such as
	 * DebugPatchLoadSensor.
	 */
	DebugPrintPatchArchiveLoadSensor(
		PrintWriter writer,Object lock,String fileName
	)
	{
		this.writer = writer;
		this.lock = lock;
		this.fileName = fileName;
	}

	@Override
	public void
	loadingPatch(String name,String className)
	{
		synchronized(lock) {
			writer.printf(
				"    LOAD : %s: READ: %s (class %s)%n",
				fileName, name, className
			);
			writer.flush();
		}
	}

	@Override
	public void
	nonPatchEntry(String name)
	{
		synchronized(lock) {
			writer.printf(
				"ERR LOAD : %s: ERR : %s is not valid class patch name%n",
				fileName, name
			);
			writer.flush();
		}
	}

	@Override
	public void
	loadFailure(String name,String className,Throwable e)
	{
		synchronized(lock) {
			writer.printf(
				"ERR LOAD : %s: ERR : %s (class %s) could not be read: %s%n",
				fileName, name, className, e.getMessage()
			);
			// The trace goes to the same writer so it sits under the entry's error line.
			e.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void
	loadSuccess(String name,String className,PatchDescription pd)
	{
		synchronized(lock) {
			writer.printf(
				"    LOAD : %s: SUCC: %s (class %s) loaded successfully%n",
				fileName, name, className
			);
			writer.flush();
		}
	}

	@Override
	public void
	archiveLoadFailure(Throwable e)
	{
		synchronized(lock) {
			writer.printf(
				"ERR LOAD : %s: Failed to read read archive: %s%n",
				fileName, e.getMessage()
			);
			e.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void
	archiveLoadSuccess()
	{
		writer.printf(
			"    LOAD : %s patch archive loaded successfully%n",fileName
		);
	}
}
