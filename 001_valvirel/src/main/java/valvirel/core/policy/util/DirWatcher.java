package valvirel.core.policy.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.policy.PolicyFileUtils;

/**
 * Polls a directory and remembers each accepted file's last-modified time. A file counts as
 * created, modified or deleted by comparing one listing with the previous one.
 */
public class DirWatcher extends Watcher {
	
	private static final File[] NO_FILES = new File[0];
	
	/**
	 * Accepts files that PolicyFileUtils.isValidArmrFile accepts, and any name ending in ".zip" in
	 * any letter case.
	 */
	public static final FileFilter VALID_ARMR_OR_ZIP_FILES_FILTER = new FileFilter() {
    	@Override
		public boolean accept(final File file) {
    		return PolicyFileUtils.isValidArmrFile(file) || isZipFile(file);
		}
    };
	
	private final File dir;
	private final FileFilter filter;
	private final Map<File, Long> watchedFilesLastModified = new HashMap<>();
	
	/**
	 * @param aFileEventListeners would get the detected file events fired
	 * @param aWatchedDirectory is watched by the created DirWatcher
	 * @param aWatchedFilesFilter should return true to let DirWatcher check for events on the accepted File, false to ignore the File
	 * @param aWatchFrequencySeconds determines polling frequency of the directory's files, for file events detection
	 * @throws IllegalArgumentException if aWatchedDirectory is null
	 * @throws NullPointerException if aWatchedFilesFilter is null
	 */
	public DirWatcher(final Set<FileEventListener> aFileEventListeners, final File aWatchedDirectory, final FileFilter aWatchedFilesFilter, final int aWatchFrequencySeconds) {
		// Seconds are widened to milliseconds in long arithmetic, so large values do not overflow
		// int; 5 gives 5000L.
		this(1000L * aWatchFrequencySeconds, aFileEventListeners, aWatchedDirectory, aWatchedFilesFilter);
	}
	
	/**
	 * @param aInterval is milliseconds interval between each file-event check
	 * @param aFileEventListeners would get the detected file events fired
	 * @param aWatchedDirectory is watched by the created DirWatcher
	 * @param aWatchedFilesFilter should return true to let DirWatcher check for events on the accepted File, false to ignore the File
	 * @throws IllegalArgumentException if aWatchedDirectory is null
	 * @throws NullPointerException if aWatchedFilesFilter is null
	 */
    protected DirWatcher(final long aInterval, final Set<FileEventListener> aFileEventListeners, final File aWatchedDirectory, final FileFilter aWatchedFilesFilter) {
		super(aInterval, aFileEventListeners);
		if (aWatchedDirectory == null){
			throw new IllegalArgumentException("DirWatcher can only watch a directory");
		}
		this.dir = aWatchedDirectory;
		if (aWatchedFilesFilter == null) {
			throw new NullPointerException("fileFilter can not be null");
		}
		this.filter = aWatchedFilesFilter;
		
		// Files already present at construction form the baseline, so they never fire CREATED on
		// the first check.
		for (File f : getExistingFileEntriesFromDir()) {
			watchedFilesLastModified.put(f, f.lastModified());
	    }
	}
	
	@Override
	protected void checkForFileEvents() {
		File f = null;
		WatchedFileEvent event = null;
		// A missing or unlistable directory lists as empty, so every tracked file is then treated
		// as deleted.
		File[] fileEntriesFromDir = getExistingFileEntriesFromDir();
		
		// Check deleted files first ...
		final Set<File> disappearedFiles = new HashSet<>(watchedFilesLastModified.keySet());
		disappearedFiles.removeAll(Arrays.asList(fileEntriesFromDir));
		for (File disappearedFile : disappearedFiles) {
			f = disappearedFile;
			event = WatchedFileEvent.DELETED;
			watchedFilesLastModified.remove(disappearedFile);
		}
		
		// Check created and modified files afterwards
		for (File file : fileEntriesFromDir) {
			if (watchedFilesLastModified.containsKey(file)) {
				long currentLastModified = file.lastModified();
				// Only the timestamp is compared, so a change that leaves lastModified unchanged
				// goes unnoticed.
				if (watchedFilesLastModified.get(file) != currentLastModified ) {
					f = file;
					event = WatchedFileEvent.MODIFIED;
					watchedFilesLastModified.put(file, currentLastModified);
				}
			} else {
				f = file;
				event = WatchedFileEvent.CREATED;
				watchedFilesLastModified.put(file, file.lastModified());
			}
		}
		
		// Fire event
		if (f != null) {
			fireEvent(f, event);
		}
	}
	
	/**
	 * Never returns null: a missing path, a non-directory or a failed listing all give an empty
	 * array.
	 */
	private File[] getExistingFileEntriesFromDir() {
		File[] files = NO_FILES;
		if (dir.exists() && dir.isDirectory()) {
			files = dir.listFiles(filter);
			if (files == null) {
				files = NO_FILES;
			}
		}
		return files;
	}
	
	private static boolean isZipFile(final File file) {
		String fileName = file.getName();
		final String zipExtension = ".zip";
		if (fileName.length() < zipExtension.length()) {
			return false;
		}
		return fileName.toLowerCase().endsWith(zipExtension);
	}
}
