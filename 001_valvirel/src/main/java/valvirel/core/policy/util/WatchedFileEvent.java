package valvirel.core.policy.util;

/**
 * What a {@link Watcher} saw happen to a file.
 */
public enum WatchedFileEvent {
	CREATED,
	MODIFIED,
	DELETED
}
