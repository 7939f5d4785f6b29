/*
 * Indexes sanitization rules by URI and classifies request payloads against them. addRule files
 * each rule path into one of three slots: an exact-path map, a wildcard lookup table, or a single
 * catch-all rule. findRule tries the slots in that order. logAndSanitize finds the rule for a URI
 * and skips ignored attributes or payloads. It then classifies the value with StringSanitizer,
 * emits events, and returns ATTACK only when the rule blocks. activate sends a link event for each
 * stored wrapper. deactivate sends unlink and unload events, then empties all three slots.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

class SanitizationRuleStorage implements ArmrStorage<ArmrSanitization>, SimpleStorage {
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Keyed by the path with its wildcards removed, along with where the wildcard was. One wrapper
     * is created per path.
     */
    private final UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper> urisWithWildcardSanitizationRules =
            new UriPathWithWildcardLookupTable<>();
    private final Map<String, ArmrSanitizationRuleWrapper> uriSpecificSanitizationRules = new HashMap<>();
    /**
     * Set by a rule with no paths, a wildcard-only path, or a path that is empty once stripped.
     * Only one such rule is accepted.
     */
    private ArmrSanitizationRuleWrapper allUrisSanitizationRuleWrapper;

    SanitizationRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Precedence is exact path, then wildcard match, then catch-all. The result is null when
     * nothing matches and no catch-all rule was added.
     */
    ArmrSanitizationRuleWrapper findRule(String uri) {
        ArmrSanitizationRuleWrapper uriSpecificWrapper = uriSpecificSanitizationRules.get(uri);

        if (uriSpecificWrapper != null) {
            return uriSpecificWrapper;
        }

        ArmrSanitizationRuleWrapper result = urisWithWildcardSanitizationRules.match(uri);

        if (result != null) {
            return result;
        }

        return allUrisSanitizationRuleWrapper;
    }

    @Override
    public boolean addRule(ArmrSanitization sanitization) {
        ArmrObjectIterator objectIterator = sanitization.getUriPaths().getObjectIterator();

        // A rule with an empty path list applies to every URI.
        if (!ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
            return setAllUrisSanitizationRule(sanitization);
        }

        while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
            String uri = objectIterator.next().toString();

            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
            // A wildcard-only path returns at once. Any remaining paths of the same rule are not
            // read.
            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                return setAllUrisSanitizationRule(sanitization);
            }

            String uriPathWithoutWildcards = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);
            // A path such as a wildcard with only a separator, which is empty once stripped, is
            // also treated as the catch-all.
            if ("".equals(uriPathWithoutWildcards)) {
                return setAllUrisSanitizationRule(sanitization);
            }

            // The duplicate check returns false after a link error. Paths stored by earlier passes
            // of this loop for the same rule stay stored.
            if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                if (uriSpecificSanitizationRules.containsKey(uri)) {
                    ruleEventService.processRuleLinkError(sanitization, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                }
                uriSpecificSanitizationRules.put(uriPathWithoutWildcards, new ArmrSanitizationRuleWrapper(sanitization));
            } else {
                // A wildcard path counts as a duplicate when its stripped form already matches an
                // entry in the table.
                if (urisWithWildcardSanitizationRules.match(uriPathWithoutWildcards) != null) {
                    ruleEventService.processRuleLinkError(sanitization, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                }
                urisWithWildcardSanitizationRules.add(uriPathWithoutWildcards, wildcardLocation, new ArmrSanitizationRuleWrapper(sanitization));
            }
        }

        return true;
    }

    private boolean setAllUrisSanitizationRule(ArmrSanitization sanitization) {
        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleLinkError(sanitization, "Rule duplicate, attempt to add second Sanitization rule");
            return false;
        } else {
            allUrisSanitizationRuleWrapper = new ArmrSanitizationRuleWrapper(sanitization);
            return true;
        }
    }

    @Override
    public boolean isEmpty() {
        // The storage is empty only when all three slots are empty.
        return (urisWithWildcardSanitizationRules.isEmpty() &&
                uriSpecificSanitizationRules.isEmpty() &&
                allUrisSanitizationRuleWrapper == null);
    }

    @Override
    public void activate() {
        // Events are sent once per stored wrapper. A rule stored under two paths is therefore
        // linked twice.
        for (ArmrSanitizationRuleWrapper rule : urisWithWildcardSanitizationRules.getAllValues()) {
            ruleEventService.processRuleLink(rule.getRule());
        }

        for (ArmrSanitizationRuleWrapper rule : uriSpecificSanitizationRules.values()) {
            ruleEventService.processRuleLink(rule.getRule());
        }

        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleLink(allUrisSanitizationRuleWrapper.getRule());
        }
    }

    @Override
    public void deactivate() {
        for (ArmrSanitizationRuleWrapper rule : urisWithWildcardSanitizationRules.getAllValues()) {
            // Each rule is unlinked before it is unloaded, and each slot is cleared after its
            // events are sent.
            ruleEventService.processRuleUnlink(rule.getRule());
            ruleEventService.processRuleUnload(rule.getRule());
        }
        urisWithWildcardSanitizationRules.clear();

        for (ArmrSanitizationRuleWrapper rule : uriSpecificSanitizationRules.values()) {
            ruleEventService.processRuleUnlink(rule.getRule());
            ruleEventService.processRuleUnload(rule.getRule());
        }
        uriSpecificSanitizationRules.clear();

        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleUnlink(allUrisSanitizationRuleWrapper.getRule());
            ruleEventService.processRuleUnload(allUrisSanitizationRuleWrapper.getRule());
            // Resetting the field lets isEmpty and setAllUrisSanitizationRule see an empty
            // catch-all slot again.
            allUrisSanitizationRuleWrapper = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SanitizationRuleStorage)) return false;
        SanitizationRuleStorage storage = (SanitizationRuleStorage) o;
        // Storages compare by the contents of their three slots. Wrappers inside them compare by
        // rule, not by identity.
        return ObjectsUtils.equals(urisWithWildcardSanitizationRules, storage.urisWithWildcardSanitizationRules) &&
                ObjectsUtils.equals(uriSpecificSanitizationRules, storage.uriSpecificSanitizationRules) &&
                ObjectsUtils.equals(allUrisSanitizationRuleWrapper, storage.allUrisSanitizationRuleWrapper);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(
                urisWithWildcardSanitizationRules,
                uriSpecificSanitizationRules,
                allUrisSanitizationRuleWrapper);
    }

    /**
     * @param details details about logging sanitizations
     */
    SanitizerResult logAndSanitize(String[] payloads, LoggingDetails details, String uri) {

        // A null or empty array returns SAFE without looking up a rule.
        if (payloads == null || payloads.length == 0) {
            return SanitizerResult.SAFE;
        }

        // Blank values are skipped. The loop stops at the first ATTACK, so later values are
        // neither classified nor logged. For example, with {"", "a", "b"}, if "a" yields ATTACK,
        // "b" is never checked.
        for (String value : payloads) {
            if (!StringUtils.isBlank(value)) {
                if (logAndSanitize(value, details, uri) == SanitizerResult.ATTACK) {
                    return SanitizerResult.ATTACK;
                }
            }
        }

        return SanitizerResult.SAFE;
    }

    /**
     * @param details details about logging sanitizations
     */
    SanitizerResult logAndSanitize(String value, LoggingDetails details, String uri) {
        // Reached directly by single-value callers. The array overload has already filtered out
        // blank values.
        if (value == null) return SanitizerResult.SAFE;

        ArmrSanitizationRuleWrapper rule = findRule(uri);

        // With no matching rule, or an ignored attribute or payload, the result is SAFE and
        // nothing is classified or logged.
        if (rule == null || shouldIgnore(rule, value, details.getPlainAttributeName())) {
            return SanitizerResult.SAFE;
        }

        StringSanitizer applicableSanitizer = StringSanitizer.match(value);

        // An undetermined value can raise a "could not be classified" event here. It may also be
        // sanitized below, depending on the rule.
        if (applicableSanitizer == StringSanitizer.UNDETERMINED) {
            logUndetermined(rule, applicableSanitizer, value, details, uri);
        }

        // In allowed or detect mode, a malicious value is logged if the rule logs, yet SAFE is
        // returned. Only blocking rules produce ATTACK.
        if (shouldSanitize(applicableSanitizer, rule)) {
            if (rule.shouldLog()) {
                ArmrRuleEvent event = buildSanitizationRuleEvent(rule);
                logEvent(event, applicableSanitizer, value, details, uri);
            }
            if (!rule.isAllowedOrDetect()) {
                return SanitizerResult.ATTACK;
            }
        }

        return SanitizerResult.SAFE;
    }

    private void logUndetermined(ArmrSanitizationRuleWrapper rule, StringSanitizer applicableSanitizer, String value, LoggingDetails details, String uri) {
        // The event is raised only when undetermined values are treated as safe and logging is on.
        // When they are unsafe, shouldSanitize handles them and they are reported as malicious
        // instead.
        if (rule.areUndeterminedValuesSafe() && rule.isUndeterminedValuesLoggingOn()) {
            ArmrRuleEvent event = buildUndeterminedValueEvent(rule);
            logEvent(event, applicableSanitizer, value, details, uri);
        }
    }

    private ArmrRuleEvent buildSanitizationRuleEvent(ArmrSanitizationRuleWrapper rule) {
        return ArmrRuleEventCreator.createRuleExecutionEvent(rule.getRule(), "A payload has been classified as malicious");
    }

    private ArmrRuleEvent buildUndeterminedValueEvent(ArmrSanitizationRuleWrapper rule) {
        // Built directly, with the wrapper's cached severity, rather than through
        // ArmrRuleEventCreator.
        ArmrRuleEvent event = new ArmrRuleEvent(rule.getRule(), CefEventType.EXECUTE_RULE, rule.getCefSeverity());
        event.addSystemExtension("msg", "A payload could not be classified");
        return event;
    }

    private void logEvent(
            ArmrRuleEvent event,
            StringSanitizer applicableSanitizer,
            String value,
            LoggingDetails details,
            String uri) {
        // The sanitizer name goes in as the reason, for example UNDETERMINED. The same URI fills
        // both request-URI fields.
        event.addSystemExtension("reason", applicableSanitizer.name());
        event.addSystemExtension("taintSource", TaintSource.HTTP_SERVLET.name());
        event.addSystemExtension("httpRequestUri", uri);
        event.addSystemExtension("internalHttpRequestUri", uri);
        event.addSystemExtension("className", details.getCls().getName());
        event.addSystemExtension("attribute", details.getFormattedAttributeName());
        event.addSystemExtension("payload", value);

        // The local address and port are added only while a servlet request event is current on
        // this thread.
        ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();

        if (threadEvent != null ) {
            event.addSystemExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress(threadEvent));
            event.addSystemExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort(threadEvent));
        }

        // The service gets the event together with whether the rule is above its limit.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(event.getArmrRule()));
    }

    private static boolean shouldIgnore(ArmrSanitizationRuleWrapper rule, String value, String attribute) {
        // Ignoring needs an ignore block and a non-blank attribute name. A blank attribute skips
        // both the attribute and payload lists.
        if (!rule.hasIgnore()) {
            return false;
        }

        if (StringUtils.isBlank(attribute)) {
            return false;
        }

        // With an ignore block and an attribute name present, a null value counts as ignored.
        if (value == null) return true;

        // The attribute list is checked before the payload list. Each is tested for emptiness
        // before contains, and both are matched as exact strings.
        ArmrList ignoredAttributes = rule.getIgnore().getAttribute();
        if (!ArmrPrimitives.toJavaBoolean(ignoredAttributes.isEmpty()) &&
                ArmrPrimitives.toJavaBoolean(ignoredAttributes.contains(ArmrPrimitives.newArmrString(attribute)))) {
            return true;
        }

        ArmrList ignoredValues = rule.getIgnore().getPayload();
        return !ArmrPrimitives.toJavaBoolean(ignoredValues.isEmpty())
                && ArmrPrimitives.toJavaBoolean(ignoredValues.contains(ArmrPrimitives.newArmrString(value)));
    }

    private static boolean shouldSanitize(StringSanitizer applicableSanitizer, ArmrSanitizationRuleWrapper rule) {
        // An undetermined value is sanitized only when the rule says undetermined values are
        // unsafe. Any other sanitizer decides through its own isSafe.
        if (applicableSanitizer == StringSanitizer.UNDETERMINED) {
            return !rule.areUndeterminedValuesSafe();
        }

        return !applicableSanitizer.isSafe();
    }
}
