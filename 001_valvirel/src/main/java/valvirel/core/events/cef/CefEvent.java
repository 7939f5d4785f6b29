/*
 * Holds one CEF event: header fields fixed at construction plus a map of extension key/value pairs
 * that callers fill through addExtension before the event is formatted.
 */
package valvirel.core.events.cef;

import java.util.HashMap;
import java.util.Map;

public class CefEvent
{
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType cefEventType;
    private final CefSeverity severity;
    /**
     * Milliseconds since the epoch, read by the public constructor when the event is built, not
     * when it is logged.
     */
    private final long eventTimestamp;
    private final HashMap<String, String> extensions = new HashMap<String, String>();

    public CefEvent(String deviceProduct, String deviceVersion, String deviceEventClassId, CefEventType cefEventType, CefSeverity severity)
    {
        this(System.currentTimeMillis(), deviceProduct, deviceVersion, deviceEventClassId, cefEventType, severity);
    }

    private CefEvent(long eventTimestamp, String deviceProduct, String deviceVersion, String deviceEventClassId, CefEventType cefEventType, CefSeverity severity)
    {
        this.eventTimestamp = eventTimestamp;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        // A null severity is stored as UNKNOWN, so getSeverity never returns null to code that
        // switches on it or reads its label.
        this.severity = (severity != null ? severity : CefSeverity.UNKNOWN);
    }

    public void addExtension(String key, String value)
    {
        // Null keys or values are dropped without error, and a repeated key replaces the earlier
        // value.
        if (key == null || value == null)
            return;
        this.extensions.put(key, value);
    }

    public Map<String, String> getExtensions()
    {
        // Returns the live HashMap, so the order in which extensions are written need not match
        // the order they were added.
        return extensions;
    }

    public CefEventType getCefEventType()
    {
        return cefEventType;
    }

    public String getDeviceProduct()
    {
        return deviceProduct;
    }

    public String getDeviceVersion()
    {
        return deviceVersion;
    }

    public String getDeviceEventClassId()
    {
        return deviceEventClassId;
    }

    public CefSeverity getSeverity()
    {
        return severity;
    }

    public long getEventTimestamp()
    {
        return eventTimestamp;
    }

}
