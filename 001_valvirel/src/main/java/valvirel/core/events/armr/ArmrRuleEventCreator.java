/*
 * Static factory for rule events: each method builds an ArmrRuleEvent with a fixed event type and
 * then records outcome, reason or message as system extensions. Only the execution event adds
 * more: the action name and message, an optional filtered stack trace, and HTTP request details
 * from the current servlet service event. Load, link, unlink and unload success events carry only
 * outcome "success". Execution failure, suppressed, link error and unlink failure events carry
 * outcome "failure" plus a reason.
 */
package valvirel.core.events.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.TraceLogThrowable;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletRequestHeaders;
import valvirel.core.servlet.ServletRequestInitialAttributes;
import valvirel.core.servlet.ServletRequestMetadataAttributes;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public final class ArmrRuleEventCreator {

    /**
     * Severity is the action's severity rendered as text and parsed by CefSeverity.fromString.
     * "act" holds the action type name, and "msg" holds the action's own log message, or the given
     * message when that is empty.
     */
    public static ArmrRuleEvent createRuleExecutionEvent(ArmrActionableRule armrRule, String message) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.EXECUTE_RULE,
            CefSeverity.fromString(armrRule.getAction().getSeverity().toString()));

        ArmrAction action = armrRule.getAction();
        ruleEvent.addSystemExtension("act", action.getActionType().getName().toString());
        ruleEvent.addSystemExtension("msg", getCustomEventMessageOrDefault(action, message));

        // Stack trace and HTTP metadata are added after act and msg, but system extensions sit in
        // a HashMap, so readers see HashMap order rather than this order.
        addStackTrace(armrRule, ruleEvent);
        addHttpMetadataExtensions(ruleEvent);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleExecutionFailureEvent(ArmrRule armrRule, String reason, CefSeverity cefSeverity) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.EXECUTE_RULE,
            cefSeverity);

        outcomeFailure(ruleEvent);

        ruleEvent.addSystemExtension("reason", reason);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleLoadEvent(ArmrRule armrRule) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LOAD_RULE,
            CefSeverity.LOW);

        outcomeSuccess(ruleEvent);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleLinkEvent(ArmrRule armrRule) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LINK_RULE,
            CefSeverity.LOW);

        outcomeSuccess(ruleEvent);

        return ruleEvent;
    }

    /**
     * Records no outcome extension, only the message and the fixed reason "skipped".
     */
    static ArmrRuleEvent createRuleLinkSkippedEvent(ArmrRule armrRule, String message) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LINK_RULE,
            CefSeverity.LOW);

        ruleEvent.addSystemExtension("msg", message);
        ruleEvent.addSystemExtension("reason", "skipped");

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleLinkSuppressedEvent(ArmrRule armrRule, String reason) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LINK_RULE,
            CefSeverity.LOW);

        outcomeFailure(ruleEvent);

        ruleEvent.addSystemExtension("reason", reason);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleLinkError(ArmrRule armrRule, String reason) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LINK_RULE,
            CefSeverity.VERY_HIGH);

        outcomeFailure(ruleEvent);

        ruleEvent.addSystemExtension("reason", reason);

        return ruleEvent;
    }

    /**
     * Like the skipped event, this sets no outcome; only the reason is recorded, at low severity.
     */
    static ArmrRuleEvent createRuleLinkWarning(ArmrRule armrRule, String reason) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.LINK_RULE,
            CefSeverity.LOW);

        ruleEvent.addSystemExtension("reason", reason);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleUninkEvent(ArmrRule armrRule) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.UNLINK_RULE,
            CefSeverity.LOW);

        outcomeSuccess(ruleEvent);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleUnlinkFailureEvent(ArmrRule armrRule, String reason) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.UNLINK_RULE,
            CefSeverity.VERY_HIGH);

        outcomeFailure(ruleEvent);

        ruleEvent.addSystemExtension("reason", reason);

        return ruleEvent;
    }

    static ArmrRuleEvent createRuleUnloadEvent(ArmrRule armrRule) {
        ArmrRuleEvent ruleEvent = new ArmrRuleEvent(
            armrRule,
            CefEventType.UNLOAD_RULE,
            CefSeverity.LOW);

        outcomeSuccess(ruleEvent);

        return ruleEvent;
    }

    private static final String STACKTRACE_DELIMITER = "\n";


    /**
     * Added only when the rule reader reports the rule's stack trace setting as full. The trace is
     * captured at this call, so it reflects the thread that created the event, with frames of
     * valvirel classes removed and one frame per line.
     */
    private static void addStackTrace(ArmrActionableRule armrRule, ArmrRuleEvent ruleEvent) {
        if (!ArmrRuleReader.isStacktraceFull(armrRule)) {
            return;
        }

        ruleEvent.addSystemExtension("stacktrace",
                StringUtils.join(new TraceLogThrowable().getStackTrace(), STACKTRACE_DELIMITER));
    }

    private static void addHttpMetadataExtensions(ArmrRuleEvent ruleEvent) {
        addHttpMetadataExtensions(ruleEvent, ServletServiceEvent.getCurrentEvent());
    }

    /**
     * Copies request details from the given servlet service event and does nothing when it is
     * null. Any Throwable is handed to BuiltInSelfTest.ARMR.failIfEnabled instead of propagating
     * from here, and extensions added before the failure stay on the event.
     */
    static void addHttpMetadataExtensions(ArmrRuleEvent ruleEvent, ThreadEvent servletServiceEvent) {
        try {
            if (servletServiceEvent == null) {
                return;
            }

            // Method and URI are added only when initial attributes exist; the internal URI and
            // remote address below are added without that check.
            ServletRequestInitialAttributes requestAttributes = ServletServiceEvent.getRequestInitialAttributes(servletServiceEvent);
            if (requestAttributes != null) {
                ruleEvent.addSystemExtension("httpRequestMethod", requestAttributes.requestMethod);
                ruleEvent.addSystemExtension("httpRequestUri", requestAttributes.requestUri);
            }

            ruleEvent.addSystemExtension("internalHttpRequestUri",
                    ServletServiceEvent.getCurrentHttpRequestURI(servletServiceEvent));
            ruleEvent.addSystemExtension("remoteIpAddress",
                    ServletServiceEvent.getCurrentRequestRemoteIpAddress(servletServiceEvent));

            String httpSessionId = ServletServiceEvent.getCurrentHttpSessionID(servletServiceEvent);
            // A session id equal to "Unknown" is treated as absent and produces no httpSessionId
            // key.
            if (!"Unknown".equals(httpSessionId)) {
                ruleEvent.addSystemExtension("httpSessionId", httpSessionId);
            }

            ServletRequestMetadataAttributes httpMetadataAttributes =
                ServletServiceEvent.getRequestMetadataAttributes(servletServiceEvent);

            if (httpMetadataAttributes != null) {
                ruleEvent.addSystemExtension("httpRemoteUser", httpMetadataAttributes.remoteUser);

                // Cookies are recorded only when the CSV text is non-null and non-empty, whereas
                // the remote user is put even if it is null.
                if (!(httpMetadataAttributes.requestCookiesCsv == null || httpMetadataAttributes.requestCookiesCsv.length() == 0)) {
                    ruleEvent.addSystemExtension("httpCookies", httpMetadataAttributes.requestCookiesCsv);
                }
            }

            ServletRequestHeaders requestHeaderAttributes =
                ServletServiceEvent.getRequestHeaderAttributes(servletServiceEvent);

            if (requestHeaderAttributes != null) {
                // Header values are stored as read, without the null or empty check that cookies
                // get.
                ruleEvent.addSystemExtension("cfConnectingIp", requestHeaderAttributes.cfConnectingIp);
                ruleEvent.addSystemExtension("cfConnectingIpv6", requestHeaderAttributes.cfConnectingIpv6);
                ruleEvent.addSystemExtension("xForwardedFor", requestHeaderAttributes.xForwardedForCsv);
                ruleEvent.addSystemExtension("xRealIp", requestHeaderAttributes.xRealIp);
            }

        } catch (Throwable throwable) {
            BuiltInSelfTest.ARMR.failIfEnabled(throwable, "Failed to write HTTP metadata extensions");
        }
    }

    private static String getCustomEventMessageOrDefault(
        ArmrAction action,
        String defaultMessage) {
        // Emptiness comes back as an ArmrBoolean and is compared with ArmrBoolean.TRUE; any
        // non-empty log message overrides the default.
        if (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE) {
            return defaultMessage;
        }

        return action.getLogMessage().toString();
    }

    /**
     * Both outcome helpers write the same "outcome" key, so a second call on one event replaces
     * the first value.
     */
    private static void outcomeSuccess(ArmrRuleEvent ruleEvent) {
        ruleEvent.addSystemExtension("outcome", "success");
    }

    private static void outcomeFailure(ArmrRuleEvent ruleEvent) {
        ruleEvent.addSystemExtension("outcome", "failure");
    }
}
