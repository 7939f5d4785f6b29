package oceanic.apip;

/**
 * Debugging helpers for manual testing of API discovery and delivery.
 */
public class ApipDebugHelpers {
	/** Dummy debug node id. */
	private static final String DEBUG_NODE_ID = "123";

	/**
	 * Schedules API delivery to take place after specified time interval.
	 * 
	 * @param apiDiscoveryStatus discovery status, where trigger signal should be sent
	 * @param timeoutMs time interval in milliseconds to wait before triggering API discovery
	 */
	public static void scheduleApiDiscovery(final SimpleDiscoveryRequestStatus apiDiscoveryStatus, final int timeoutMs) {
		new Thread() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				long deadline = now + timeoutMs;
				// Loops until the clock passes the deadline, since an interrupt or early wake-up
				// can end a sleep sooner.
				while (now < deadline) {
					try {
						Thread.sleep(deadline - now);
					} catch (InterruptedException ignored) { }
					now = System.currentTimeMillis();
				}
				// Each setter fires the listeners, so they run twice: once with the flag set, once
				// with the node id.
				apiDiscoveryStatus.setShouldDiscover(true);
				apiDiscoveryStatus.setNodeId(DEBUG_NODE_ID);
			}
		}.start();
	}
}
