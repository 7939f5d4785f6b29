package oceanic.portal;

/**
 * Represents the java agent plugin poll and daemon job intervals.
 * Use the static methods and constants for available polling intervals.
 * To set a custom poll interval, use {@link PollInterval#valueOf(long)}.
 */
public final class PollInterval {

  /**
   * This value is in milliseconds, unlike the other constants, which are in seconds.
   */
  static final int RETRY_INTERVAL_DURING_REGISTRATION_MS = 10000;
  private static final int DEFAULT_IN_SECONDS        = 15;
  public  static final int ONE_HOUR_IN_SECONDS     = 60*60;

  static final  PollInterval EVERY_FIVE_SECONDS = new PollInterval(5);
  static final  PollInterval DEFAULT            = new PollInterval(DEFAULT_IN_SECONDS);
  public static final  PollInterval EVERY_HOUR          = new PollInterval(ONE_HOUR_IN_SECONDS);
  /**
   * A negative interval makes shouldScheduleAgain false, so a daemon using it stops after its next
   * run.
   */
  private static final  PollInterval NEVER              = new PollInterval(-1);

  private final  long pollIntervalInSeconds;

  /**
   * Returns a PollInterval constant for the specified value:
   * <ul>
   *   <li>EVERY_HOUR if the value is higher than 3600. No need to create a custom PollInterval for an interval higher than 1 hour.</li>
   *   <li>NEVER if value less than 0.</li>
   *   <li>A new PollInterval instance if the value is 0 or greater and no more than 3600.</li>
   * </ul>
   * @param seconds the interval in seconds
   * @return the matching PollInterval value
   */
  public static PollInterval valueOf (final long seconds) {
    // For example, valueOf(-5) returns NEVER and valueOf(7200) returns EVERY_HOUR. valueOf(0)
    // returns a new instance that also never reschedules.
    if (seconds < 0) {
      return NEVER;
    }
    if (seconds > ONE_HOUR_IN_SECONDS) {
      return EVERY_HOUR;
    }
    return new PollInterval(seconds);
  }

  private PollInterval (final long seconds) {
    this.pollIntervalInSeconds = seconds;
  }

  /**
   * @return the interval in seconds between 2 consecutive polls
   */
  public long getInterval () {
    return pollIntervalInSeconds;
  }

  /**
   * Returns true if the interval is specified as a positive value after a poll has completed.
   * @return true if the interval is specified as a positive value after a poll has completed
   */
  public boolean shouldScheduleAgain() {
    // Zero counts as stop, the same as NEVER; only positive intervals repeat.
    return pollIntervalInSeconds > 0;
  }

}
