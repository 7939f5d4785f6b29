/*
 * Polls one file and fires at most one creation, deletion or modification event per check by
 * comparing whether it exists and its modification time against lastModified, where NEVER_MODIFIED
 * marks the file as absent at the previous check.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;

/**
 * Singular simple file change watcher
 */
public class SingleFileWatcher extends Watcher {
	
	private static final long NEVER_MODIFIED = -1L;
	
	private File watchedFile;
	private long lastModified = NEVER_MODIFIED;
	
	public SingleFileWatcher(final Set<FileEventListener> aFileEventListeners, final File aWatchedFile, final int aWatchFrequencySeconds) {
		// Seconds are scaled to milliseconds in long arithmetic, so 5 becomes 5000L.
		this(1000L * aWatchFrequencySeconds, aFileEventListeners, aWatchedFile);
	}
	
	/** @param aInterval is milliseconds interval between each file-event check */
	SingleFileWatcher(final long aInterval, final Set<FileEventListener> aFileEventListeners, final File aWatchedFile) {
		super(aInterval, aFileEventListeners);
		this.watchedFile = aWatchedFile;
		// A null or missing file keeps the sentinel, so a later appearance is reported as CREATED.
		if (this.watchedFile != null && this.watchedFile.exists()) {
			lastModified = this.watchedFile.lastModified();
		}
	}

	@Override
	public void checkForFileEvents() {
		WatchedFileEvent event = null;
		// Is file gone
		if (lastModified != NEVER_MODIFIED && ! watchedFile.exists()) {
			event = WatchedFileEvent.DELETED;
			lastModified = NEVER_MODIFIED;
		}
		// File has just been detected 
		else if (lastModified == NEVER_MODIFIED && watchedFile.exists()) {
			event = WatchedFileEvent.CREATED;
			lastModified = watchedFile.lastModified();
		}
		// Else, were we previously watching this file
		else if (lastModified != NEVER_MODIFIED && watchedFile.exists()) {
			final long currentLastModified = watchedFile.lastModified();
			if (lastModified != currentLastModified) {
				event = WatchedFileEvent.MODIFIED;
				lastModified = currentLastModified;
			}
		}
		
		if (event != null) {
			fireEvent(watchedFile, event);
		}
	}
}
