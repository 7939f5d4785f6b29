/*
 * Receives directory-level load events: the start, each archive found (which returns the sensor
 * for that archive), any failure, and the final patch count; NOOP ignores them all.
 */
package valvirel.core.patch.cg.patchfile;

import java.io.File;

public interface MultiPatchLoadSensor {
	public static final MultiPatchLoadSensor NOOP = new MultiPatchLoadSensor() {
		@Override
		public void loadingStarted(File patchesDir) {
		}
		
		@Override
		public PatchArchiveLoadSensor patchArchiveFound(File archive) {
			return PatchArchiveLoadSensor.NOOP;
		}
		
		@Override
		public void loadingFinished(int numLoadedPatches) {
		}
		
		@Override
		public void loadingFailed(Throwable e) {
		}
	};
	
	
	
	void loadingStarted(File patchesDir);
	
	PatchArchiveLoadSensor patchArchiveFound(File archive);
	
	void loadingFinished(int numLoadedPatches);
	
	void loadingFailed(Throwable e);
}
