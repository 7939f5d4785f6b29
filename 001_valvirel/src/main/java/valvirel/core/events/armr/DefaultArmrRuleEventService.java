/*
 * Converts a rule event into a CefEvent and passes it to the CEF transport. processEvent fills the
 * event in a set order: app version, rule type and security feature, then system, taint and user
 * extensions, then loggable rule metadata, and finally counts the event in a metric. User keys are
 * sanitized and checked against reserved names and existing keys, and problems are reported as
 * low-severity engine events through SystemEventService. Two concurrent maps cache sanitized keys
 * and remember reported reserved keys, so those notices go out at most once per key per service
 * instance.
 */
package valvirel.core.events.armr;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefExtensionValueSizeLimit;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.metrics.Metrics;
import valvirel.core.utils.StringUtils;
import valvirel.otel.Attributes;

public class DefaultArmrRuleEventService extends ArmrRuleEventService {

    private final SystemEventService systemEventService;
    private final Set<String> reservedExtensions;
    private final CefEventService transport;
    private final CefExtensionValueSizeLimit cefExtensionSizeLimit;
    /**
     * Maps a raw user key to its sanitized form; entries are never removed, so each distinct key
     * is sanitized and reported once.
     */
    private final Map<String, String> sanitizedKeys = new ConcurrentHashMap<>();
    /**
     * Reserved keys already reported; only the key set matters, and "[x]" is just a marker value.
     */
    private final Map<String, String> seenReservedKeys = new ConcurrentHashMap<>();

    public DefaultArmrRuleEventService(
        Set<String> reservedExtensions,
        CefEventService transport,
        SystemEventService systemEventService,
        CefExtensionValueSizeLimit cefExtensionSizeLimit) {

        this.systemEventService = systemEventService;
        this.reservedExtensions = reservedExtensions;
        this.transport = transport;
        this.cefExtensionSizeLimit = cefExtensionSizeLimit;
    }

    @Override
    public void processEvent(ArmrRuleEvent ruleEvent, boolean critical) {
        ArmrRule armrRule = ruleEvent.getArmrRule();
        ArmrApp armrApp = armrRule.getApp();

        CefEvent cefEvent = new CefEvent(
            armrApp.getAppName().toString(),
            armrApp.getRequiredVersion().asConstant().toString(),
            armrRule.getRuleName().toString(),
            ruleEvent.getEventType(),
            ruleEvent.getSeverity());

        cefEvent.addExtension("appVersion", armrApp.getAppVersion().toString());
        cefEvent.addExtension("ruleType", armrRule.getRuleType().toString());
        addSecurityFeatureExtension(cefEvent, armrRule);

        // Order matters: user extensions and metadata are rejected when their key already exists,
        // so system and taint keys added first take precedence over user keys.
        addSystemExtensions(ruleEvent, cefEvent);
        addTaintExtensions(ruleEvent, cefEvent);
        addUserExtensions(ruleEvent, cefEvent);
        addRuleMetadata(armrRule.getMetadata(), cefEvent);
        observeEventRule(ruleEvent, armrRule);

        // The critical flag is passed to the transport unchanged.
        transport.processEvent(cefEvent, critical);
    }

    private void addSystemExtensions(ArmrRuleEvent ruleEvent, CefEvent cefEvent) {
        for (Map.Entry<String, String> entry : ruleEvent.getSystemExtensions().entrySet()) {
            cefEvent.addExtension(
                entry.getKey(),
                cefExtensionSizeLimit.subString(entry.getValue()));
        }
    }

    /**
     * A taint value whose key is free is added as is, and one equal to the system value is
     * dropped. A differing value is renamed: key "msg" with system "a" and taint "b" yields
     * "taintDataMsg"="b". A system entry present with a null value counts as free.
     */
    private void addTaintExtensions(ArmrRuleEvent ruleEvent, CefEvent cefEvent) {
        for (Map.Entry<String, String> entry : ruleEvent.getTaintExtensions().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String systemValue = ruleEvent.getSystemExtensions().get(key);
            if (systemValue == null) {
                cefEvent.addExtension(
                    key, cefExtensionSizeLimit.subString(value));
            } else if (systemValue.equals(value)) {
                continue;
            } else {
                cefEvent.addExtension(
                    mangleTaintExtensionKey(key),
                    cefExtensionSizeLimit.subString(value));
            }
        }
    }

    private void addUserExtensions(ArmrRuleEvent ruleEvent, CefEvent cefEvent) {
        for (ArmrRuleEvent.UserExtension ext: ruleEvent.getUserExtensions()) {
            addUserExtension(cefEvent, ext.getName(), ext.getValue());
        }
    }

    /**
     * Only entries the metadata marks loggable are sent, and they pass through the same user-key
     * checks as user extensions.
     */
    private void addRuleMetadata(ArmrMetadata ruleMetadata, CefEvent cefEvent) {
        ArmrObjectIterator iterator = ruleMetadata.getObjectIterator();

        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            ArmrNamedValue entry = (ArmrNamedValue) iterator.next();
            if (ArmrPrimitives.toJavaBoolean(ruleMetadata.isLoggable(entry.getName()))) {
                addUserExtension(
                    cefEvent,
                    entry.getName().toString(),
                    entry.getArmrObject().toString());
            }
        }
    }

    /**
     * Checks run in order. A blank sanitized key is omitted with a notice each time, a reserved
     * key is dropped and reported once, and a key already on the event is dropped and reported
     * every time. Only then is the value normalized, cut by the size limit and added.
     */
    private void addUserExtension(CefEvent cefEvent, String key, String armrValue) {
        String sanitizedKey = getSanitizedUserKey(cefEvent.getCefEventType(), key);

        if (StringUtils.isBlank(sanitizedKey)) {
            systemEventService.processEngineEvent(
                cefEvent.getCefEventType(),
                CefSeverity.LOW,
                Messages.Cef.extensionOmitted(armrValue));
            return;
        }

        if (reservedExtensions.contains(sanitizedKey)) {
            logReservedKeySetByUser(cefEvent, sanitizedKey);
            return;
        }

        if (cefEvent.getExtensions().containsKey(sanitizedKey)) {
            // sanitizing the key may map it onto a key that was already added
            // as a system extension; do not allow the user to overwrite system
            // extension keys
            logDuplicateKeySetByUser(cefEvent, sanitizedKey);
            return;
        }

        // replace all consecutive whitespace with a single space
        @SuppressWarnings("ReplaceAllDot")
        String normalizedValue = armrValue.replaceAll("\\s{2,}", " ");

        cefEvent.addExtension(
            sanitizedKey,
            cefExtensionSizeLimit.subString(normalizedValue));
    }

    /**
     * A null key maps to "", which the caller then omits. On a cache miss the key is sanitized and
     * stored. The notice is sent only if this put found no earlier entry and the key changed, so a
     * race between threads reports it once.
     */
    private String getSanitizedUserKey(CefEventType eventType, String key) {
        if (null == key) {
            return "";
        }

        String sanitized = sanitizedKeys.get(key);

        if(sanitized != null) {
            return sanitized;
        } else {
            sanitized = sanitizeUserExtensionKey(key);
            if((sanitizedKeys.put(key, sanitized) == null)
                && !sanitized.equals(key)) {
                systemEventService.processEngineEvent(
                    eventType,
                    CefSeverity.LOW,
                    Messages.Cef.extensionSanitized(key, sanitized));
            }
            return sanitized;
        }
    }

    private void logReservedKeySetByUser(CefEvent cefEvent, String key) {
        if (!seenReservedKeys.containsKey(key)) {
            // The containsKey test skips the common case, and the put result settles races so only
            // the thread that first stores the key sends the notice.
            if (seenReservedKeys.put(key, "[x]") == null) {
                systemEventService.processEngineEvent(
                    cefEvent.getCefEventType(),
                    CefSeverity.LOW,
                    Messages.Cef.extensionReserved(key));
            }
        }
    }

    private void logDuplicateKeySetByUser(CefEvent cefEvent, String key) {
        systemEventService.processEngineEvent(
            cefEvent.getCefEventType(),
            CefSeverity.LOW,
            Messages.Cef.extensionAlreadySpecified(key));
    }

    /**
     * For example, "x-user-id" becomes "xUserId". Consecutive dashes act as one and a trailing
     * dash is dropped, while "-" alone yields an empty key, which the caller omits.
     */
    private static String sanitizeUserExtensionKey(String key) {
        // Removes dash chars from the key; the char following a dash is
        // upper-cased.
        StringBuilder sanitized = new StringBuilder(key.length());

        boolean upperCaseCurrentChar = false;
        for (int i = 0; i < key.length(); ++i) {
            char currentChar = key.charAt(i);

            if (currentChar == '-') {
                upperCaseCurrentChar = true;
            } else if (upperCaseCurrentChar) {
                upperCaseCurrentChar = false;
                sanitized.append(Character.toUpperCase(currentChar));
            } else {
                sanitized.append(currentChar);
            }
        }
        return sanitized.toString();
    }

    /**
     * Needs a non-empty key because of charAt(0); "user" becomes "taintDataUser".
     */
    private static String mangleTaintExtensionKey(String key) {
        return "taintData" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    /**
     * The securityFeature extension is added only when the rule maps to a security feature.
     */
    private static void addSecurityFeatureExtension(CefEvent cefEvent, ArmrRule armrRule) {
        ArmrSecurityFeature securityFeature = ArmrSecurityFeature.fromArmrRule(armrRule);

        if (securityFeature != null) {
            String securityFeatureLabel = securityFeature.getCefSecurityFeatureLabel();
            cefEvent.addExtension("securityFeature", securityFeatureLabel);
        }
    }

    /**
     * Adds one to the rule event counter, tagged with event type, severity, rule type, feature
     * label and action. Non-actionable rules report action "none", and rules without a feature
     * report the text "null".
     */
    private static void observeEventRule(ArmrRuleEvent ruleEvent, ArmrRule armrRule) {
        String ruleAction = "none";
        if (armrRule instanceof ArmrActionableRule) {
            ArmrActionableRule actionableRule = (ArmrActionableRule) armrRule;
            ruleAction = actionableRule.getAction().getActionType().getName().toString();
        }

        ArmrSecurityFeature securityFeature = ArmrSecurityFeature.fromArmrRule(armrRule);

        String securityFeatureLabel = "null";
        if (securityFeature != null) {
            securityFeatureLabel = securityFeature.getCefSecurityFeatureLabel();
        }

        Metrics.ARMR_RULE_EVENT_COUNTER.add(1L,
            Attributes.of(
                Metrics.EVENT_TYPE, ruleEvent.getEventType().getName(),
                Metrics.EVENT_SEVERITY, ruleEvent.getSeverity().getLabel(),
                Metrics.RULE_TYPE, armrRule.getRuleType().toString(),
                Metrics.SECURITY_FEATURE, securityFeatureLabel,
                Metrics.RULE_ACTION, ruleAction));
    }
}
