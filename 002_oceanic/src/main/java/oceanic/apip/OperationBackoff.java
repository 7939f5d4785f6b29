package oceanic.apip;

import java.util.Random;

/**
 * A mechanism of randomized exponential backoff.
 */
public final class OperationBackoff {
	/** Initial backoff to use in milliseconds. */
	private static final int INITIAL_BACKOFF = 100;
	
	/** Exponential backoff will grow up to this point. */
	private static final int BACKOFF_GROW_LIMIT =                                    10*1000;
	
	/** Currently suggested backoff. */
	private int backoff = INITIAL_BACKOFF;
	
	/** Random number generator for jitter. */
	private Random random;
	
	/**
	 * Returns next backoff value to use.
	 * 
	 * @return next backoff value to use
	 */
	public int next() {
		int result = backoff;
		// Growth stops once a value reaches 10000 ms. The last grown value, always below 30000, is
		// then returned on every call.
		if (result < BACKOFF_GROW_LIMIT) {
			growBackoff();
		}
		return result;
	}
	
	/**
	 * Actually grows the backoff value.
	 */
	private void growBackoff() {
		if (random == null) {
			random = new Random();
		}
		// Doubles and adds jitter below the current value: 100 becomes 200 to 299, then 400 to
		// 896.
		backoff = backoff * 2 + random.nextInt(backoff);
	}
}
