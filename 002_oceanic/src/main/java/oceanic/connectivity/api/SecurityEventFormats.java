/*
 * Serializes SecurityEvents to version-1 JSON for the portal, to log lines, and to an
 * Elasticsearch bulk body. It also supplies parsers for the matching responses. Both JSON request
 * paths build each event with toJsonStringV1. Timestamps are formatted with a new SimpleDateFormat
 * on each call, in the JVM default time zone, so no formatter instance is shared.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.events.SecurityEvent;
import oceanic.jsonsimple.JSONObject;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/** Handles all format conversions and conversion into actual HTTP requests and response parsers */
public final class SecurityEventFormats
{
	/**
	 * Used for the per-day index suffix. An index name "events" becomes "events-" followed by
	 * year.month.day of the event time.
	 */
	public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";
	/**
	 * The timestamp pattern has milliseconds and a numeric zone offset. It is used for both the
	 * log line and the triggeredDate JSON field.
	 */
	private static final String LOG_FILE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

	private SecurityEventFormats() {}

	/** creates a JSON string containing a single SecurityEvent in format version 1 */
	public static String toJsonStringV1(String nodeId, SecurityEvent event) {
		JSONObject json = new JSONObject();
		json.put("eventVersion", "1");
		json.put("triggeredDate", formatTimeAsDateTimeText(event.time));
		json.put("nodeId", nodeId);
		// The headers are read by position, so an event needs at least five headers or this throws
		// ArrayIndexOutOfBoundsException.
		json.put("mod", event.headers[0]);
		json.put("modVersion", event.headers[1]);
		json.put("rule", event.headers[2]);
		json.put("eventType", event.headers[3]);
		json.put("severity", event.headers[4]);
		// Each extension must be a key/value pair of at least two elements. If a key repeats, the
		// later value replaces the earlier one.
		HashMap<String, String> extensions = new HashMap<String, String>(event.extensions.length);
		for (String[] extensionKeyValue : event.extensions) {
			extensions.put(extensionKeyValue[0], extensionKeyValue[1]);
		}
		json.put("metadata", extensions);
		return json.toJSONString();
	}

	/**
	 * The result is a JSON array. The delimiter is empty before the first event and a comma after
	 * it, so an empty iterable gives "[]". sizeHint only sets the builder's starting capacity.
	 */
	public static String makeRequestV1(String nodeId, Iterable<SecurityEvent> eventsBulk, int sizeHint) {
		StringBuilder json = new StringBuilder(sizeHint);
		json.append('[');
		String delimiter = "";
		for (SecurityEvent event : eventsBulk) {
			json.append(delimiter).append(toJsonStringV1(nodeId, event));
			delimiter = ",";
		}
		json.append(']');
		return json.toString();
	}

	public static String v1LogMessage(String nodeId, SecurityEvent event) {
		StringBuffer sb = new StringBuffer();
		// The line is the time, the node id, then each header and each key=value extension, each
		// followed by a space, so the result ends with a trailing space.
		sb.append(new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(event.time))).append(' ')
		.append(nodeId).append(' ')
		.append("headers: ");
		for (Object header : event.headers) {
			sb.append(header).append(' ');
		}
		sb.append("extensions: ");
		for (String[] extension : event.extensions) {
			sb.append(extension[0]).append('=').append(extension[1]).append(' ');
		}
		return sb.toString();
	}

	private static String formatTimeAsDateTimeText(long time) {
		return new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(time));
	}

	public static final HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> PORTAL_V1_RESPONSE_PARSER
	= new HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage>() {

		@Override
		public EventsInFormatV1BulkPureJsonResponseMessage parseResponse(Logger logger, HttpResponse connection) throws IOException {
			// The portal body is not read. Any 200 response yields an empty message object.
			if(connection.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(connection);
			}
			return new EventsInFormatV1BulkPureJsonResponseMessage();
		}
	};

	public static final HttpResponseHandler<ElasticsearchBulkResponseMessage> ES_RESPONSE_PARSER
	= new HttpResponseHandler<ElasticsearchBulkResponseMessage>() {

		@Override
		public ElasticsearchBulkResponseMessage parseResponse(Logger logger, HttpResponse connection) throws IOException {
			if(connection.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(connection);
			}
			// The stream is closed in finally whether the mapping returns or throws.
			InputStream inputStream = connection.getInputStream();
			try {
				return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new ElasticsearchBulkResponseMessage());
			}
			finally {
				inputStream.close();
			}
		}
	};

	/** elasticsearch request as a tuple of the request body and the number of events it contains  */
	public static final class ElasticsearchRequest
	{
		public final String request;
		/**
		 * The number of events written into request, which is half the number of its lines.
		 */
		public final int messageCount;

		ElasticsearchRequest(String request, int messageCount) {
			this.request = request;
			this.messageCount = messageCount;
		}
	}

	/**
	 * Builds a newline-delimited bulk body. Each event adds an index action line, then its
	 * document line, and both end with a newline. No events give an empty body and a count of 0.
	 * The whole body is logged at debug level.
	 */
	public static ElasticsearchRequest createRequest(Logger logger, String nodeId, Iterable<SecurityEvent> events, String indexName) {
		StringBuffer newLineDelimitedBulk = new StringBuffer();
		int eventCount = 0;
		for(SecurityEvent event : events) {
			eventCount++;
			appendEvent(nodeId, newLineDelimitedBulk, event, indexName);
		}
		String request = newLineDelimitedBulk.toString();
		ElasticsearchRequest elasticsearchRequest = new ElasticsearchRequest(request, eventCount);
		logger.debug("creating new Elasticseach, with attributes request=" + request + ", eventCount=" + eventCount);
		return elasticsearchRequest;
	}

	private static void appendEvent(String nodeId,
			StringBuffer newLineDelimitedBulk,
			SecurityEvent eventMessage,
			String indexName)
	{
		// The action line has to come before its document, because bulk bodies pair each action
		// with the line that follows it.
		newLineDelimitedBulk.append(defineCompleteIndexOperationJson(indexName, eventMessage.time));
		newLineDelimitedBulk.append('\n');
		newLineDelimitedBulk.append(toJsonStringV1(nodeId, eventMessage));
		newLineDelimitedBulk.append('\n');
	}

	/**
	 * Produces {"index":{"_index": "<name>-<day>"}}, so each event goes to the index for its own
	 * day.
	 */
	private static String defineCompleteIndexOperationJson(String indexName, long time) {
		return new StringBuilder()
		.append("{\"index\":{\"_index\": \"")
		.append(getIndexValue(indexName, time)).append("\"}")
		.append("}")
		.toString();
	}

	/**
	 * Package-private. The day is taken from the event time, not the send time, so one bulk
	 * request can target several daily indices.
	 */
	static String getIndexValue(String indexName, long time) {
		return indexName + "-" + formatAsIndexNameSuffixDate(time);
	}

	private static String formatAsIndexNameSuffixDate(long time) {
		return new SimpleDateFormat(INDEX_NAME_SUFFIX_DATE_PATTERN).format(new Date(time));
	}
}
