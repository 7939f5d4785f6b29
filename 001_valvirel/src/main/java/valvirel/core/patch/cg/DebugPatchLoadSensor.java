/*
 * Logs the phases of loading patch directories to a shared PrintWriter, taking the shared lock and
 * flushing per message, and hands out a per-archive sensor for each archive found.
 */
package valvirel.core.patch.cg;

import java.io.File;
import java.io.PrintWriter;

import valvirel.core.patch.cg.patchfile.MultiPatchLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchArchiveLoadSensor;

public final class DebugPatchLoadSensor
	implements MultiPatchLoadSensor
{
	private final PrintWriter writer;
	private final Object lock;

	public
	DebugPatchLoadSensor(PrintWriter writer,Object lock)
	{
		this.writer = writer;
		this.lock = lock;
	}

	@Override
	public void
	loadingStarted(File d)
	{
		synchronized(lock) {
			writer.printf("    LOAD : Processing patch directory %s%n",
				d.getAbsolutePath()
			);
			writer.flush();
		}
	}

	@Override
	public PatchArchiveLoadSensor
	patchArchiveFound(File f)
	{
		synchronized(lock) {
			writer.printf(
				"    LOAD : Loading patch %s%n",f.getName()
			);
			writer.flush();
		}

		// The archive sensor shares this writer and lock and tags its lines with the archive's
		// file name, not its full path.
		return new DebugPrintPatchArchiveLoadSensor(
			writer,lock,f.getName()
		);
	}

	@Override
	public void
	loadingFinished(int classesFound)
	{
		synchronized(lock) {
			writer.printf(
				"    LOAD : Load complete, loaded patches for %d clasess%n",
				classesFound
			);
			writer.flush();
		}
	}

	@Override
	public void
	loadingFailed(Throwable e)
	{
		synchronized(lock) {
			writer.printf("ERR  LOAD : Failed to load patches: %s%n",
				e.getMessage()
			);
			// The stack trace follows the message inside the same lock.
			e.printStackTrace(writer);
			writer.flush();
		}
	}
}
