/*
 * Posts one node's batch of security events to an Elasticsearch index through the dedicated
 * transporter, then logs each event that the bulk response does not report as created. The make
 * factory checks the index name once and keeps it for the sender's lifetime; a blank configured
 * name falls back to the default index. Delivery problems are only logged, so send returns true
 * whenever the post completes without an IOException.
 */
package oceanic.connectivity.event;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import oceanic.Messages;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.dedicated.PortalDedicatedEventsTransporter;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.portal.messages.ElasticsearchBulkResponseIndex;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.utils.StringUtils;

/**
 * A sender that posts events into Elasticsearch.
 * Mirror of the {@link PortalEventSender}
 */
public final class ElasticsearchEventSender implements EventSender {

    /**
     * Index used when no name is configured or the configured name is blank.
     */
    private static final String DEFAULT_ELASTIC_INDEX = "event";

    private final Logger logger;
    private final PortalDedicatedEventsTransporter transporter;
    private final String indexName;

    public static ElasticsearchEventSender make(
            Logger logger,
            PortalDedicatedEventsTransporter transporter,
            String configuredIndexName
    ) throws ControllerException {
        // The name is checked before construction, so an instance only ever holds the default name
        // or a name that passed the JSON-safety check.
        String indexName = getValidIndexName(configuredIndexName);
        return new ElasticsearchEventSender(transporter, logger, indexName);
    }

    private ElasticsearchEventSender(
            PortalDedicatedEventsTransporter transporter,
            Logger logger,
            String indexName
    ) {
        this.transporter = transporter;
        this.logger = logger;
        this.indexName = indexName;
    }

    @Override
    public boolean send(
            String nodeId,
            Iterable<SecurityEvent> events,
            int sizeHint
    ) throws IOException {

        ElasticsearchBulkResponseMessage response =
                transporter.postEventsToElastisearch(indexName, nodeId, events, sizeHint);

        // at least log failures
        logDeliveryFailures(response, events, nodeId);

        // Failed items do not change the result; only an IOException from the transporter tells
        // the caller that delivery failed.
        return true;
    }

    private void logDeliveryFailures(
            ElasticsearchBulkResponseMessage response,
            Iterable<SecurityEvent> eventsBulk,
            String nodeId
    ) {
        ElasticsearchBulkResponseIndex[] items = response.getItems();
        // A response with fewer items than requested is logged once as a summary; for example, 10
        // requested and 8 returned logs a message built from 10 and 8.
        if (response.getRequestedElementCount() > items.length) {
            // got only a subset of what was sent
            logger.severe(Messages.eventsDeliveryFailed(
                    response.getRequestedElementCount(),
                    items.length));
        }

        Iterator<SecurityEvent> iterator = eventsBulk.iterator();

        // Items are matched to events by position: the i-th response item is taken to describe the
        // i-th event, so the events must iterate again in the order they were sent.
        for (int i = 0; i < items.length; i++) {
            SecurityEvent event = iterator.next();
            ElasticsearchBulkResponseIndex index = items[i];
            // Any status other than 201 Created, including 200, logs the event's v1 log text
            // together with the item's error.
            if (index.getStatus().longValue() != HttpURLConnection.HTTP_CREATED) {
                logger.severe(Messages.eventsDeliveryFailed(
                        SecurityEventFormats.v1LogMessage(nodeId, event),
                        index.getError().toString()));
            }
        }
    }

    public static String getValidIndexName(String elasticIndexOptional) throws ControllerException {
        if (StringUtils.isBlank(elasticIndexOptional)) {
            return DEFAULT_ELASTIC_INDEX;
        } else {
            if (StringUtils.isNotSafeValueForJSON(elasticIndexOptional)) {
                throw new ControllerException(Messages.invalidCharacterInIndexName(
                        elasticIndexOptional
                ));
            }
            return elasticIndexOptional;
        }
    }

}
