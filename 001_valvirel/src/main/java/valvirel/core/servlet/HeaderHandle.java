/*
 * Applies header rules from the current HTTP rule storage to a servlet response.
 * setHttpResponseHeaders looks up the rules for the event's request URI, sets and logs each
 * header, then records the lower-cased header names in the event state. removeInjectedHeader later
 * drops a name from that recorded set, matching any casing.
 */
package valvirel.core.servlet;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HeaderRuleStorage;
import valvirel.core.armr.http.HeaderRuleWrapper;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;

/**
 * Handle HTTP header logic
 */
final class HeaderHandle {

    private final HttpRuleService httpRuleService;
    private final ServletResponseAccessor servletResponseAccess;

    HeaderHandle(HttpRuleService httpRuleService, ServletResponseAccessor servletResponseAccess) {
        this.httpRuleService = httpRuleService;
        this.servletResponseAccess = servletResponseAccess;
    }

    /**
     * True only when both storage levels exist and the header storage holds at least one rule;
     * otherwise setHttpResponseHeaders sets nothing and records no name set.
     */
    boolean isRuleEnabled() {
        HeaderRuleStorage storage = getHeaderRuleStorage();
        return storage != null && !storage.isEmpty();
    }

    private void setResponseHeader(Object response, HeaderRuleWrapper headerRule) {
        servletResponseAccess.setHeader(response,
                        headerRule.getHeaderName(), headerRule.getHeaderValue());
    }

    /**
     * Set HTTP headers to HTTP response.
     *
     * @param response servlet response
     * @param headerRules HTTP header rules
     */
    void setResponseHeaders(Object response, List<HeaderRuleWrapper> headerRules) {
        // Each header is set before its rule's event is logged, so a setHeader failure skips
        // logging for that rule.
        for (HeaderRuleWrapper headerRule : headerRules) {
            setResponseHeader(response, headerRule);
            headerRule.logEvent();
        }
    }

    private List<HeaderRuleWrapper> getHeaderRules(String requestURI) {
        HeaderRuleStorage storage = getHeaderRuleStorage();
        // A null storage yields an empty list, so an empty name set is recorded instead of
        // failing.
        if (storage == null) {
            return Collections.emptyList();
        }
        return storage.getRulesForUri(requestURI);
    }

    void setHttpResponseHeaders(Object response, ThreadEvent event) {
        if (isRuleEnabled()) {
            List<HeaderRuleWrapper> headerRules = getHeaderRules(ServletServiceEvent.getCurrentHttpRequestURI(event));
            setResponseHeaders(response, headerRules);
            event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, getHeaderNames(headerRules));
        }
    }

    private HashSet<String> getHeaderNames(List<HeaderRuleWrapper> headerRules) {
        // Lower-casing lets removeInjectedHeader match any casing, e.g. "X-Frame-Options" is
        // stored and removed as "x-frame-options"; rules sharing a name collapse into one entry.
        HashSet<String> headerNames = new HashSet<String>(headerRules.size());
        for (HeaderRuleWrapper headerRule : headerRules) {
            headerNames.add(headerRule.getHeaderNameInLowerCase());
        }
        return headerNames;
    }

    boolean removeInjectedHeader(String headerName) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // With no current event or no recorded set the result is false, the same as for a name
        // that was never injected.
        if (event != null) {
            Object headers = ServletServiceEvent.getCurrentStateValue(event,
                            ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
            if (headers != null) {
                // The cast relies on setHttpResponseHeaders having stored a HashSet under this
                // key.
                return ((HashSet<?>) headers).remove(headerName.toLowerCase());
            }
        }
        return false;
    }

    private final HeaderRuleStorage getHeaderRuleStorage() {
        // Either storage level may be null, and null from this method means no header rules are
        // available.
        HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
        if (storage == null) {
            return null;
        }
        return storage.getHeaderRuleStorage();
    }
}
