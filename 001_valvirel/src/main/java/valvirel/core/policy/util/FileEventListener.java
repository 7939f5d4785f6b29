package valvirel.core.policy.util;

import java.io.File;

/**
 * Is told of the file events a {@link Watcher} detects.
 */
public interface FileEventListener {

	void onFileEvent(File file, WatchedFileEvent event);
}
