package oceanic.apip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Discovery listener that writes discovered API to file.
 */
public final class DebugDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {
	/** Output file, where discovery results should be written. */
	private final File outputFile;
	
	/** Timestamp, at which API discovery was last started. */
	private volatile long discoveryTimestamp;
	
	/** Discovery and delivery status. */
	private volatile DiscoveryStatus status;
	
	/**
	 * Constructs new debug discovery listener with specified output file.
	 * 
	 * @param outputFile discovery output file
	 */
	public DebugDiscoveryListener(File outputFile) {
		this.outputFile = outputFile;
		status = DiscoveryStatus.NOT_STARTED;
	}
	
	/**
	 * Records the start of API discovery.
	 * 
	 * @param discoveryTimestamp timestamp, at which discovery was started
	 */
	public void discoveryStarted(long discoveryTimestamp) {
		this.discoveryTimestamp = discoveryTimestamp;
		status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
	}
	
	/**
	 * Writes discovered endpoints to the output file.
	 * 
	 * @param discoveredEndpoints discovered endpoints
	 */
	public void discoveryCompleted(Collection<String> discoveredEndpoints) {
		try {
			// Replaces the file's contents on each call. Two endpoints a and b give "[\n  a,\n
			// b\n]", and none give "[\n]". Endpoints are written as given, without quoting.
			FileWriter writer = new FileWriter(outputFile);
			try {
				writer.write('[');
				Iterator<String> itr = discoveredEndpoints.iterator();
				if (itr.hasNext()) {
					writer.write("\n  ");
					writer.write(itr.next());
				}
				while (itr.hasNext()) {
					writer.write(",\n  ");
					writer.write(itr.next());
				}
				writer.write("\n]");
			} finally {
				writer.close();
			}
			
			// An already final status, such as an earlier discovery failure, is kept rather than
			// replaced by success.
			if (!status.isFinal()) {
				status = DiscoveryStatus.SUCCESS;
			}
		} catch (IOException ignored) {
			// A write failure counts as a delivery failure, unless a final status was already
			// recorded.
			if (!status.isFinal()) {
				status = DiscoveryStatus.DELIVERY_FAILED;
			}
		}
	}

	/**
	 * Records failure of API discovery.
	 * 
	 * @param t cause of the failure
	 */
	public void discoveryFailed(Throwable t) {
		if (!status.isFinal()) {
			status = DiscoveryStatus.DISCOVERY_FAILED;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}
	
	/** {@inheritDoc} */
	@Override
	public DiscoveryStatus getDiscoveryStatus() {
		return status;
	}
}
