package valvirel.core.events.cef;

/**
 * A stage of the CEF event pipeline: enriches, filters or writes an event and hands it on.
 */
public interface CefEventService {

    /**
     * @param event the event
     * @param localOnly true if the event is only written to the local log (the rule's event limit was passed),
     *                  false if it is also sent to the agent
     */
    void processEvent(CefEvent event, boolean localOnly);
}
