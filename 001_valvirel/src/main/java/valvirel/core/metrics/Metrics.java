/*
 * Holds the core instrumentation: attribute keys, a meter and a log bridge under the scope
 * valvirel.core, and the counters, gauges and histogram built from that meter. Static fields
 * initialize in text order, so CORE_METER and CORE_LOGGER must stay above every instrument that
 * uses them, and the static block must stay below PORTAL_BYTES_SENT_COUNTER. Calling initialize,
 * like any static method here, first runs this initialization, which also registers the
 * AiMetricsObserver callback.
 */
package valvirel.core.metrics;

import valvirel.otel.AttributeKey;
import valvirel.otel.DoubleHistogram;
import valvirel.otel.LogRecordBuilder;
import valvirel.otel.Logger;
import valvirel.otel.LongCounter;
import valvirel.otel.LongGauge;
import valvirel.otel.Meter;
import valvirel.otel.ObservableLongMeasurement;
import valvirel.otel.OpenTelemetry;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class Metrics {

    public static final AttributeKey<String> EVENT_TYPE = AttributeKey.stringKey("event_type");
    public static final AttributeKey<String> EVENT_SEVERITY = AttributeKey.stringKey("event_severity");
    public static final AttributeKey<String> RULE_TYPE = AttributeKey.stringKey("rule_type");
    public static final AttributeKey<String> SECURITY_FEATURE = AttributeKey.stringKey("security_feature");
    public static final AttributeKey<String> RULE_ACTION = AttributeKey.stringKey("rule_action");
    public static final AttributeKey<Long> CLASS_VERSION = AttributeKey.longKey("class_version");
    public static final AttributeKey<Boolean> SUCCESS = AttributeKey.booleanKey("success");
    public static final AttributeKey<String> RECOMPILER_TYPE = AttributeKey.stringKey("recompiler_type");
    public static final AttributeKey<String> BIST_TYPE = AttributeKey.stringKey("bist_type");
    public static final AttributeKey<String> MESSAGE_TYPE = AttributeKey.stringKey("message_type");
    public static final AttributeKey<String> TAINT_STORE_SELECTOR = AttributeKey.stringKey("taint_store_selector");

    // The keys from here down name log-record attributes; VMLog and AiLoggingObserver both set
    // LOG_CATEGORY.
    public static final AttributeKey<String> LOG_CATEGORY = AttributeKey.stringKey("log_category");
    public static final AttributeKey<String> HOOK_EVENT = AttributeKey.stringKey("hook_event");
    public static final AttributeKey<String> HOOK_CLASS = AttributeKey.stringKey("hook_class");
    public static final AttributeKey<String> HOOK_NAME_SIGNATURE = AttributeKey.stringKey("hook_name_signature");
    public static final AttributeKey<Long> THREAD_ID = AttributeKey.longKey("thread_id");

    private static final String INSTRUMENTATION_SCOPE_NAME = "valvirel.core";

    static final Meter CORE_METER = OpenTelemetry.getMeter(INSTRUMENTATION_SCOPE_NAME);
    private static final Logger CORE_LOGGER = OpenTelemetry.getLogsBridge().get(INSTRUMENTATION_SCOPE_NAME);

    // Callers set severity, body and attributes on the returned builder and finish with emit, as
    // VMLog and AiLoggingObserver do.
    public static LogRecordBuilder logRecordBuilder() {
        return CORE_LOGGER.logRecordBuilder();
    }

    public static final LongCounter ARMR_RULE_EVENT_COUNTER = CORE_METER.counterBuilder("armr_rule_event")
        .setDescription("Number of ARMR events emitted")
        .setUnit("1")
        .build();

    public static final LongCounter RECOMPILER_CLASSES_RECOMPILED_COUNTER = CORE_METER.counterBuilder("recompiler_classes_recompiled")
        .setDescription("Number of classes recompiled by the Recompiler")
        .setUnit("1")
        .build();

    // Values are recorded in milliseconds as doubles, per the unit set here.
    public static final DoubleHistogram RECOMPILER_CLASSES_RECOMPILE_DURATION = CORE_METER.histogramBuilder("recompiler_classes_recompile_duration")
        .setDescription("Duration of class recompilation in milliseconds")
        .setUnit("ms")
        .build();

    // Reports 1 while up and 0 when down, per its description; nothing in this class records it.
    public static final LongGauge AGENT_UP_GAUGE = CORE_METER.gaugeBuilder("agent_up")
        .ofLongs()
        .setDescription("Indicates whether the agent is up (1) or down (0)")
        .setUnit("1")
        .build();

    public static final LongGauge TAINT_STORE_SELECTOR_GAUGE = CORE_METER.gaugeBuilder("taint_store_selector")
        .ofLongs()
        .setDescription("Indicates which TaintStore will be activated (1)")
        .setUnit("1")
        .build();

    // Observable counter with no direct record calls; its values arrive only through the batch
    // callback registered below.
    static final ObservableLongMeasurement PORTAL_BYTES_SENT_COUNTER = CORE_METER.counterBuilder("portal_bytes_sent")
        .setDescription("Total number of bytes sent to the Portal")
        .buildObserver();

    private static final String[] PRELOAD_CLASSES = {
        "valvirel.otel.KeyValue",
        "valvirel.shadow.io.opentelemetry.api.common.KeyValue",
        "valvirel.shadow.io.opentelemetry.api.common.KeyValueImpl",
        "valvirel.shadow.io.opentelemetry.api.common.KeyValueList",
    };

    static {
        // Registers AiMetricsObserver so each collection pass calls its run, which records into
        // PORTAL_BYTES_SENT_COUNTER. The field must already be assigned, hence this block's place
        // after it.
        CORE_METER.batchCallback(new AiMetricsObserver(), PORTAL_BYTES_SENT_COUNTER);
    }

    public static void initialize() {
        // Loads and initializes each listed class by name. A missing class is skipped silently, so
        // the list may name classes absent at runtime.
        for (String className: PRELOAD_CLASSES) {
            try {
                Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }
    }
}
