/*
 * Holds the telemetry settings built by TelemetryInitialization.createConfig. The endpoint is
 * required and checked once at construction. The tracing, sampling, resource attribute, excluded
 * metric and flush interval settings are mutable and start from defaults. Setters store values as
 * given, with no range checks.
 */
package valvirel.otel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.utils.StringUtils;

public class TelemetryConfig {
    private final String baseEndpoint;
    private boolean tracingEnabled = false;
    private double traceSampleRate = 1.0;
    /**
     * Keyed by attribute name, so adding an existing key replaces its earlier value.
     */
    private HashMap<String, String> resourceAttributes = new HashMap<>();
    private String[] excludedMetrics = new String[0];
    private int flushIntervalSeconds = 60;

    /**
     * Rejects any endpoint that StringUtils.isBlank reports as blank, so no instance is built
     * without one.
     */
    public TelemetryConfig(String baseEndpoint) {
        if (StringUtils.isBlank(baseEndpoint)) {
            throw new IllegalArgumentException("Base endpoint cannot be null or empty");
        }
        this.baseEndpoint = baseEndpoint;
    }

    public String getBaseEndpoint() {
        return this.baseEndpoint;
    }

    public void setTracingEnabled(boolean tracingEnabled) {
        this.tracingEnabled = tracingEnabled;
    }

    public boolean isTracingEnabled() {
        return this.tracingEnabled;
    }

    public void setTraceSampleRate(double traceSampleRate) {
        this.traceSampleRate = traceSampleRate;
    }

    public double getTraceSampleRate() {
        return  this.traceSampleRate;
    }

    public void addResourceAttribute(String key, String value) {
        this.resourceAttributes.put(key, value);
    }

    public void addResourceAttributes(Map<String, String> attributes) {
        this.resourceAttributes.putAll(attributes);
    }

    /**
     * Read-only view over the live map, so attributes added later show through it.
     */
    public Map<String, String> getResourceAttributes() {
        return Collections.unmodifiableMap(this.resourceAttributes);
    }

    /**
     * The array is kept, and later returned, as the same instance the caller passed, not a copy.
     */
    public void setExcludedMetrics(String[] excludedMetrics) {
        this.excludedMetrics = excludedMetrics;
    }

    public String[] getExcludedMetrics() {
        return this.excludedMetrics;
    }

    public void setFlushIntervalSeconds(int flushIntervalSeconds) {
        this.flushIntervalSeconds = flushIntervalSeconds;
    }

    public int getFlushIntervalSeconds() {
        return this.flushIntervalSeconds;
    }
}
