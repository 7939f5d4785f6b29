/*
 * Filters and scrubs a CEF event's extensions before passing it along a chain. Keys that
 * CefRedaction rejects are dropped. The value of each kept key is replaced by what CefRedactionPii
 * returns for that key. The same event object, now changed, goes to the peer with the caller's
 * throttle flag.
 */
package valvirel.core.events.cef;

import java.util.Iterator;
import java.util.Map;

public class ExtensionsRedactionCefEventService implements CefEventService {
    private final CefEventService peer;
    private final CefRedaction cefRedaction;
    private final CefRedactionPii cefRedactionPii;

    public ExtensionsRedactionCefEventService(CefEventService peer,
                                               CefRedaction cefRedaction,
                                               CefRedactionPii cefRedactionPii) {
        this.peer = peer;
        this.cefRedaction = cefRedaction;
        this.cefRedactionPii = cefRedactionPii;
    }

    @Override
    public void processEvent(CefEvent eventIn, boolean throttle) {
        // Works on the entry set of the map from getExtensions and removes through the iterator,
        // since removing from the map itself during the loop would raise
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = eventIn.getExtensions().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();

            if (cefRedaction.isAllowed(key)) {
                entry.setValue(cefRedactionPii.valueWithoutPii(key, entry.getValue()));
            } else {
                // if is not allowed, remove
                iterator.remove();
            }
        }
        // pass the redacted event
        peer.processEvent(eventIn, throttle);
    }
}
