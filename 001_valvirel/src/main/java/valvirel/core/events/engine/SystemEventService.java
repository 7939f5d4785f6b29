/*
 * Defines the entry points for engine and system events, plus a shortcut that wraps a plain
 * message in an engine event, and a NOOP instance that drops every event.
 */
package valvirel.core.events.engine;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public abstract class SystemEventService {
    public abstract void processEngineEvent(final EngineEvent event);
    public abstract void processSystemEvent(final SystemEvent event);

    /**
     * This method is final, so every subclass builds the message event the same way; only the
     * abstract overload decides where it goes.
     */
    public final void processEngineEvent(CefEventType eventType, CefSeverity severity, String msg) {
        EngineEvent engineEvent = new EngineEvent(eventType, severity);
        engineEvent.addExtension("msg",msg);
        processEngineEvent(engineEvent);
    }

    public static final SystemEventService NOOP = new SystemEventService() {
        @Override
        public void processEngineEvent(EngineEvent event) {
        }

        @Override
        public void processSystemEvent(SystemEvent event) {
        }
    };
}
