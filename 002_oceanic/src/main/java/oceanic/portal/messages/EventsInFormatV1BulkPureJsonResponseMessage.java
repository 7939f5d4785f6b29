package oceanic.portal.messages;

/**
 * The Web Portal's answer to a bulk of events. It is made only for an HTTP 200 answer (other answers are
 * errors), whose body the agent does not read; so it always reports success.
 */
public final class EventsInFormatV1BulkPureJsonResponseMessage {

    public boolean isOK() {
        return true;
    }
}
