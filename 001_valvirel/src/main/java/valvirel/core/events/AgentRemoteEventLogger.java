/*
 * Adapts a CefEvent into the flat string arrays a CefEventListener takes and forwards it with the
 * given prefix; nothing is buffered or filtered.
 */
package valvirel.core.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.events.cef.CefEvent;

public final class AgentRemoteEventLogger implements RemoteEventLogger {

	private final CefEventListener peer;

	public AgentRemoteEventLogger(final CefEventListener peer) {
		this.peer = peer;
	}

	@Override
	public void log(final String prefix, final CefEvent evt) {
		peer.cefEvent(prefix, getHeaderProperties(evt), getMcExtensions(evt));
	}

	/**
	 * Each extension becomes a two-element {key, value} pair in the map's iteration order; an
	 * empty map gives a zero-length array.
	 */
	private String[][] getMcExtensions(final CefEvent evt) {
		final Map<String, String> ext = evt.getExtensions();
		final Collection<String[]> res = new ArrayList<>(ext.size());
		for (Map.Entry<String, String> e : ext.entrySet()) {
			res.add(new String[] { e.getKey(), e.getValue() });
		}
		return res.toArray(new String[0][]);
	}

	/**
	 * Positions are fixed: product, version, class id, type name, severity label.
	 */
	private static String[] getHeaderProperties(CefEvent evt) {
		final String[] headerProps = new String[5];
		headerProps[0] = evt.getDeviceProduct();
		headerProps[1] = evt.getDeviceVersion();
		headerProps[2] = evt.getDeviceEventClassId();
		headerProps[3] = evt.getCefEventType().getName();
		headerProps[4] = evt.getSeverity().getLabel();
		return headerProps;
	}
}
