/*
 * Plain carrier of one event's time, message, header values and key/value extension pairs; the
 * arrays are stored as given.
 */
package oceanic.events;

public final class SecurityEvent {
  public final long time;
  public final String message;
  public final Object[] headers;
  public final String[][] extensions;

  public SecurityEvent(long time, String message, Object[] headers, String[][] extensions) {
    this.time = time;
    this.message = message;
    this.headers = headers;
    this.extensions = extensions;
  }

  /**
   * Builds the warning that EventsDispatcher prepends when the buffer is full. bufferLimit is
   * reported under the limit extension, and the message text is repeated under msg.
   */
  public static SecurityEvent bufferIsFullEvent(long timestamp, int bufferLimit) {
    String msg = "Too many security events generated. Some events were not send to the Portal.";
    return new SecurityEvent(timestamp,
        msg,
        new String[]{"ARMR", "1", "Internal", "Warning", "Medium"},
        new String[][]{
            {"outcome", "failure"},
            {"msg", msg},
            {"reason", "Security events buffer is full."},
            {"limit", Integer.toString(bufferLimit)},
        });
  }
}
