package valvirel.core.armr.library;

import valvirel.core.trampolines.LibraryTrampoline;

/**
 * Checks each native library load of the application against the library rules.
 */
public final class LibraryTrampolineImpl extends LibraryTrampoline {

	@Override
	protected boolean loadEvent(String path) {
		return LibraryLoadingBackend.isLibraryLoadAllowed(path);
	}
}
