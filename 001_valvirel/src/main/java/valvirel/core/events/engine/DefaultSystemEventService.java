/*
 * Converts engine and system events into CefEvent objects and hands each to one CefEventService
 * transport. Engine events take device product, version and event class id from the labels given
 * to the constructor. System events carry these fields themselves. In both cases type and severity
 * come from the event, and every extension is copied across.
 */
package valvirel.core.events.engine;

import java.util.Map;

import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;

public final class DefaultSystemEventService extends SystemEventService {
    private final String agentLabel;
    private final String implementationVersion;
    private final String engineLabel;
    private final CefEventService transport;

    public DefaultSystemEventService(final CefEventService transport, final String agentLabel, final String implementationVersion, final String engineLabel) {
        this.transport = transport;
        this.agentLabel = agentLabel;
        this.implementationVersion = implementationVersion;
        this.engineLabel = engineLabel;
    }

    @Override
    public void processEngineEvent(final EngineEvent event) {
        // The header comes from the constructor labels, so every engine event sent by one instance
        // reports the same agent, version and engine.
        CefEvent cefEvent = new CefEvent(agentLabel, implementationVersion, engineLabel,
                event.eventType(), event.getSeverity());
        // Extensions are copied in the map's iteration order, which for the HashMap in EngineEvent
        // is not the order they were added.
        for (Map.Entry<String, String> entry : event.getExtensions().entrySet()) {
            cefEvent.addExtension(entry.getKey(), entry.getValue());
        }
        sendEvent(cefEvent);
    }

    @Override
    public void processSystemEvent(SystemEvent event) {
        CefEvent cefEvent = new CefEvent(event.getDeviceProduct(), event.getDeviceVersion(), event.getDeviceEventClassId(),
                event.getEventType(), event.getSeverity());
        for (Map.Entry<String, String> entry : event.getExtensions().entrySet()) {
            cefEvent.addExtension(entry.getKey(), entry.getValue());
        }
        sendEvent(cefEvent);
    }

    private void sendEvent(final CefEvent cefEvent) {
        transport.processEvent(cefEvent, false /* do not throttle engine and system events */);
    }
}
