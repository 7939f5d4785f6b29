/*
 * Holds an engine event's type and severity plus a mutable map of string extensions.
 * DefaultSystemEventService reads these through the package-private getters.
 */
package valvirel.core.events.engine;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public class EngineEvent {
    private final CefEventType eventType;
    private final CefSeverity severity;
    /**
     * Adding a name twice keeps only the last value, and getExtensions returns this map itself, so
     * callers can change it directly.
     */
    private final Map<String,String> extensions = new HashMap<>();

    public EngineEvent(CefEventType eventType, CefSeverity severity) {
        this.eventType = eventType;
        this.severity = severity;
    }

    CefEventType eventType() {
        return eventType;
    }

    CefSeverity getSeverity() {
        return severity;
    }

    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void addExtension(String name,String value) {
        extensions.put(name, value);
    }

    /**
     * Sets outcome to success, replacing any earlier outcome.
     */
    public static void setOutcomeSuccess(final EngineEvent engineEvent) {
        engineEvent.addExtension("outcome","success");
    }
}
