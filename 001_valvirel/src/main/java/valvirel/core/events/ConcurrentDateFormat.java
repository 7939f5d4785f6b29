package valvirel.core.events;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread-safe replacement for SimpleDateFormat.
 */
public class ConcurrentDateFormat {
	private final String pattern;
	private final Locale locale;
	private final BlockingQueue<SimpleDateFormat> queue;

	/**
	 * Construct a new ConcurrentDateFormat.
	 */
	public ConcurrentDateFormat(final String pattern, final Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
		// At most three formatters are kept. Extra ones created under contention are dropped when
		// offer finds the queue full.
		this.queue = new LinkedBlockingQueue<>(3);

		// Initializes the calendar data for the locale ahead of the first format call
		Calendar.getInstance(locale);
	}

	/**
	 * Format a date
	 */
	public String format(final Date date) {
		// poll does not block. With no idle formatter, a new one is created.
		SimpleDateFormat target = queue.poll();
		if (target == null) {
			target = new SimpleDateFormat(pattern, locale);
		}
		try {
			return target.format(date);
		} finally {
			// Put back in the queue
			queue.offer(target);
		}
	}
}
