/*
 * Takes a formatted CEF message with its source event; the log method of NOOP has an empty body
 * and discards both.
 */
package valvirel.core.events;

import valvirel.core.events.cef.CefEvent;

public interface RemoteEventLogger {

  void log(String cefMessage, CefEvent remoteEvent);

  static final RemoteEventLogger NOOP = new RemoteEventLogger() {

    @Override
    public void log(String cefMessage, CefEvent remoteEvent) {
    }
  };

}
