/*
 * Wraps one HTTP rule for open-redirect checking. The constructor reads the rule's subdomain
 * option, taint sources, allow-or-detect flag and logging flag once, and the getters return those
 * cached values. logEvent builds a rule execution event for a redirect target, adds the local and
 * server names and the taint extensions built from the source taint data and this rule's sources,
 * then passes it to the event service along with the limiter's verdict. Equality and hash depend
 * only on the wrapped rule.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectRuleWrapper {

    private final ArmrHttp rule;
    private final boolean excludeSubdomains;
    private final EnumSet<TaintSource> taintSources;
    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Every flag is read from the rule here, once, so later lookups and logging never go back to
     * the rule configuration.
     */
    OpenRedirectRuleWrapper(ArmrHttp rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.excludeSubdomains = ArmrPrimitives.toJavaBoolean(
                rule.getOpenRedirectConfiguration()
                        .shouldExcludeSubdomains());
        this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public ArmrHttp getRule() {
        return rule;
    }

    public boolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }

    /**
     * The internal set is returned as is, not copied, so a caller that changes it changes this
     * wrapper's sources too.
     */
    public Set<TaintSource> getTaintSources() {
        return taintSources;
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    public void logEvent(String openRedirectLocation, TaintData[] sourceTaintData, String localIpAddress, String localName, String serverName) {
        // With logging off, no event is built and the limiter is not consulted at all.
        if (!shouldLog) {
            return;
        }

        ArmrRuleEvent armrRuleEvent = ArmrRuleEventCreator.createRuleExecutionEvent(rule,
                Messages.Http.openRedirectTo(openRedirectLocation));
        armrRuleEvent.addSystemExtension("redirectLocation", openRedirectLocation);
        armrRuleEvent.addSystemExtension("localIpAddress", localIpAddress);
        armrRuleEvent.addSystemExtension("localName", localName);
        armrRuleEvent.addSystemExtension("serverName", serverName);

        ArmrRuleEventExtensionContainer extensions = ArmrTaintedRuleEventExtensions
                .buildEventExtensions(sourceTaintData, taintSources);
        extensions.addExtensions(armrRuleEvent);

        // Once logging is on, the event is always handed over; the limiter result travels with it
        // as a flag rather than stopping it here.
        ruleEventService.processEvent(armrRuleEvent, ruleLimiter.isAboveLimit(rule));
    }

    /**
     * Because only the rule counts, the separate wrappers that OpenRedirectStorage.addRule creates
     * for each listed domain of one rule are all equal and hash alike.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof OpenRedirectRuleWrapper)) {
            return false;
        }

        OpenRedirectRuleWrapper that = (OpenRedirectRuleWrapper) o;
        return ObjectsUtils.equals(this.rule, that.rule);
    }
}
