/*
 * Receives per-archive load events: entries skipped for lacking the patch suffix, each patch
 * before and after parsing, and archive-level failure; NOOP ignores every event.
 */
package valvirel.core.patch.cg.patchfile;

public interface PatchArchiveLoadSensor {
	public static final PatchArchiveLoadSensor NOOP = new PatchArchiveLoadSensor() {
		@Override
		public void nonPatchEntry(String entryName) {
		}

		@Override
		public void loadingPatch(String archiveEntryName, String targetClass) {
		}
		
		@Override
		public void loadSuccess(String archiveName, String targetClass,
			PatchDescription patch)
		{
		}


		@Override
		public void loadFailure(String archiveName, String targetClass, Throwable e) {
		}

		@Override
		public void archiveLoadFailure(Throwable e) {
		}

		@Override
		public void archiveLoadSuccess() {
		}		
	};
	
	
	
	void nonPatchEntry(String entryName);
	
	
	/**
	 * The loader passes the entry name, and that same name without the patch suffix.
	 */
	void loadingPatch(String archiveEntryName, String targetClass);
	
	
	void loadSuccess(String patchArchiveFileName, String targetClass, PatchDescription patch);
	
	void loadFailure(String patchArchiveFileName, String targetClass, Throwable e);
	

	/**
	 * Called before the failing IOException is rethrown.
	 */
	void archiveLoadFailure(Throwable e);
	
	void archiveLoadSuccess();
}
