/*
 * Supplies the portal byte counts each time the meter invokes the batch callback that Metrics
 * registers for PORTAL_BYTES_SENT_COUNTER. run fetches the reporter afresh on every call and
 * records nothing while it is absent.
 */
package valvirel.core.metrics;

import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.MetricsReporter;
import valvirel.otel.Attributes;

class AiMetricsObserver implements Runnable
{
    @Override
    public void run() {
        MetricsReporter reporter = getReporter();

        if (reporter == null) {
            return;
        }

        reportPortalBytesSent(reporter);
    }

    private void reportPortalBytesSent(MetricsReporter reporter) {
        // The array is indexed by PortalMessageType ordinal. Each of the three slots is recorded
        // under its own message_type attribute value, read as it stands with no reset here.
        AtomicLongArray portalBytesSent = reporter.getPortalBytesSent();
        {
            long jsonEventBytes = portalBytesSent.get(MetricsReporter.PortalMessageType.JSON_EVENT.ordinal());

            Metrics.PORTAL_BYTES_SENT_COUNTER.record(
                jsonEventBytes,
                Attributes.of(
                    Metrics.MESSAGE_TYPE,
                    "json_events"));
        }

        {
            long legacyEventBytes = portalBytesSent.get(MetricsReporter.PortalMessageType.LEGACY_EVENT.ordinal());

            Metrics.PORTAL_BYTES_SENT_COUNTER.record(
                legacyEventBytes,
                Attributes.of(
                    Metrics.MESSAGE_TYPE,
                    "legacy_events"));
        }

        {
            long apiDiscoveryBytes = portalBytesSent.get(MetricsReporter.PortalMessageType.API_DISCOVERY.ordinal());

            Metrics.PORTAL_BYTES_SENT_COUNTER.record(
                apiDiscoveryBytes,
                Attributes.of(
                    Metrics.MESSAGE_TYPE,
                    "api_discovery"));
        }
    }

    static MetricsReporter getReporter() {
        // Without an installed SPI there is no reporter to ask, so null is returned. run skips on
        // null, while AiLoggingObserver.initialize throws.
        if (! AgentInterface.hasSpiInstalled()) {
            return null;
        }

        return AgentInterface.getCapability(Capabilities.METRICS_REPORTER);
    }
}
