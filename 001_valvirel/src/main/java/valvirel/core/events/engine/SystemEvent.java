/*
 * Carries a system event with its own CEF header fields (device product, version and event class
 * id), its type and severity, and a mutable map of string extensions. Unlike EngineEvent, it
 * supplies the header itself, and DefaultSystemEventService copies these fields straight into the
 * CefEvent.
 */
package valvirel.core.events.engine;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public class SystemEvent {
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType eventType;
    private final CefSeverity severity;
    /**
     * Keyed by extension name, so a repeated addExtension keeps only the last value; getExtensions
     * hands out this map itself rather than a copy.
     */
    private final Map<String,String> extensions = new HashMap<>();

    public SystemEvent(String deviceProduct, String deviceVersion, String deviceEventClassId,
                       CefEventType eventType, CefSeverity severity) {
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.eventType = eventType;
        this.severity = severity;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getDeviceEventClassId() {
        return deviceEventClassId;
    }

    public CefEventType getEventType() {
        return eventType;
    }

    public CefSeverity getSeverity() {
        return severity;
    }

    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void addExtension(String name,String value) {
        extensions.put(name, value);
    }
}
