package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Polls for file events at a fixed interval, on a daemon timer thread, and fires them to its listeners.
 */
public abstract class Watcher {

	private final long interval;
	private final Set<FileEventListener> fileEventListeners;
	private Timer timer;

	/**
	 * @param aInterval is milliseconds interval between each file-event check
	 * @param aFileEventListeners would get the detected file events fired
	 */
	protected Watcher(final long aInterval, final Set<FileEventListener> aFileEventListeners) {
		this.interval = aInterval;
		this.fileEventListeners = aFileEventListeners;
	}

	/** Starts polling; a started watcher is left as it is. */
	public synchronized void start() {
		if (timer != null) {
			return;
		}
		timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					checkForFileEvents();
				} catch (Throwable e) {
					VMLog.warn(LogCategory.RULES_UPDATER_SERVICE, e);
				}
			}
		}, interval, interval);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Checks the watched files once and fires what changed since the last check. */
	protected abstract void checkForFileEvents();

	protected void fireEvent(final File file, final WatchedFileEvent event) {
		for (FileEventListener listener : fileEventListeners) {
			listener.onFileEvent(file, event);
		}
	}
}
