/*
 * Tracks privileged-context nesting per thread: start and end move a thread-local counter up and
 * down, and a thread counts as inside while its count is positive.
 */
package valvirel.core.privileges;

public final class StandaloneContextController implements PrivilegedContextController {
	private final ThreadLocal<Counter> entryCounter = new ThreadLocal<>(); // No need for synch, each thread has its own count
	
	@Override public boolean isInsidePrivilegedContext() {
		final Counter c = entryCounter.get();
		return (c != null && c.value > 0);
	}
	
	@Override public void startPrivilegedContext() { summonCounter().value++; }
	@Override public void endPrivilegedContext() { summonCounter().value--; }
	
	/**
	 * Creates the thread's counter lazily, so a thread that only queries never allocates one.
	 */
	private Counter summonCounter() {
		Counter c = entryCounter.get();
		if (c != null) {
			return c;
		}
		
		c = new Counter();
		entryCounter.set(c);
		return c;
	}
	
	private static final class Counter { int value; }
}
