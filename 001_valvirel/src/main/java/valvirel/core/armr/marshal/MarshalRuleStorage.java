/*
 * Holds the marshal rules for one rule set and answers, during XML parsing, which of them applies.
 * addRule sorts each incoming rule: XXE rules go into one allow slot or one protect/detect slot,
 * and Java deserialization rules go into a DoS or an RCE DeserialRuleStorage. The getXXERuleFor*
 * methods check a source URI, a circular entity, a reference count or an expansion length against
 * those slots and return the matching rule or null. activate links the stored rules and commits
 * the deserial storages; deactivate unlinks and unloads them and clears everything.
 */
package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.XML;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

/**
 * Holds at most one allow XXE rule and one protect/detect XXE rule; addRule rejects a second rule
 * of either kind as a duplicate.
 */
public class MarshalRuleStorage implements ArmrStorage<ArmrMarshal>, SimpleStorage {

    private static final String DTD_FILE_SUFFIX = ".dtd";
    private static final long ZERO = 0;
    private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
    /**
     * Sentinel returned for limits that do not apply; every real limit is zero or above, so "limit
     * > UNDEFINED_LIMIT" means the limit applies.
     */
    private static final int UNDEFINED_LIMIT = -1;
    private static final String FILE_PROTOCOL = "file";
    private static final Set<String> EMPTY_URI_SET = Collections.emptySet();
    /**
     * Returned as the URI set of a protect/detect rule with no 'uri' list, so that rule covers
     * every external source.
     */
    private static final Set<String> ANY_URI_SET = Collections.singleton(MarshalRuleStorage.ANY_URI);
    /**
     * Hosts in this set, and their subdomains, are passed over by getXXERuleForExternable before
     * any rule is consulted.
     */
    private static final Set<String> TRUSTED_DOMAINS = new HashSet<>(Arrays.asList(
            "jboss.org",
            "bea.com",
            "sun.com",
            "apache.org",
            "oracle.com",
            "ibm.com",
            "microsoft.com",
            "redhat.com",
            "xml.org"
    ));
    private static final String UNDEFINED_MESSAGE = "UNDEFINED";

    /**
     * Null until addRule accepts a protect or detect XXE rule, and null again after deactivate.
     */
    private ArmrMarshal protectDetectXXERule;
    private ArmrMarshal allowXXERule;
    private final DeserialRuleStorage dosRuleStorage;
    private final DeserialRuleStorage rceRuleStorage;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * The two deserial storages are built before the fields are set, from the constructor
     * parameters themselves.
     */
    public MarshalRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.dosRuleStorage = createDosRuleStorage(ruleLimiter, ruleEventService);
        this.rceRuleStorage = createRceRuleStorage(ruleLimiter, ruleEventService);
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public boolean hasXXEConfiguration() {
        return hasProtectDetectXXERule() || hasAllowXXERule();
    }

    private boolean hasProtectDetectXXERule() {
        return (protectDetectXXERule != null);
    }

    private boolean hasAllowXXERule() {
        return (allowXXERule != null);
    }

    /**
     * Checks run in a fixed order: no XXE rule, an internal source, or a URI that passes
     * isTrustableURI all give null first. For any other URL the allow rule wins if its URI set
     * holds the URL or the wildcard. Otherwise the protect/detect rule applies only if its set
     * matches. With no 'uri' list, that set is the wildcard, so it matches every remaining URL.
     */
    public ArmrMarshal getXXERuleForExternable(Externable externable) {
        // Take some fast failing paths
        if (!(hasAllowXXERule() || hasProtectDetectXXERule())) {
            return null;
        }
        if (!externable.getSource().isExternal()) {
            // Only external sources are checked
            return null;
        }

        final String url = externable.getSource().getUri();

        // Do we trust this URI?
        if (MarshalRuleStorage.isTrustableURI(url)) {
            return null;
        }

        // Allow rules have a higher precedence than protect/detect rules.
        final Set<String> uris = MarshalRuleStorage.getConfiguredUris(allowXXERule);
        if (uris.contains(MarshalRuleStorage.ANY_URI) || uris.contains(url)) {
            return allowXXERule;
        }

        final Set<String> protectDetectUris = MarshalRuleStorage.getConfiguredUris(protectDetectXXERule);
        if (!(protectDetectUris.contains(MarshalRuleStorage.ANY_URI) || protectDetectUris.contains(url))) {
            return null;
        }

        return protectDetectXXERule;
    }

    /**
     * Only the protect/detect rule can match; whether the entity is circular is decided entirely
     * by the DTD.
     */
    public ArmrMarshal getXXERuleForCircularEntity(DTD dtd, Entity entity) {
        // Take some fast failing paths
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        if (!dtd.isCircularEntity(entity)) {
            return null;
        }

        return protectDetectXXERule;
    }

    /**
     * A protect/detect rule with no positive 'reference-limit' gets a limit of ZERO. Then any
     * positive count exceeds it: refCount 1 > 0 and 0 > -1, so the rule is returned.
     */
    public ArmrMarshal getXXERuleForRefCount(long refCount) {
        // Take some fast failing paths
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        if (refCount <= ZERO) {
            return null;
        }

        final long refLimit = getConfiguredReferenceLimit(protectDetectXXERule);
        if (refLimit > UNDEFINED_LIMIT && refCount > refLimit) {
            return protectDetectXXERule;
        }

        return null;
    }

    /**
     * Same scheme as getXXERuleForRefCount, applied to the expanded length and
     * 'reference-expansion-limit'. For example, a limit of 500 returns the rule for length 501 and
     * null for length 500.
     */
    public ArmrMarshal getXXERuleForExpansionLength(long expansionLength) {
        // Take some fast failing paths
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        if (expansionLength <= ZERO) {
            return null;
        }

        final long expansionLimit = getConfiguredExpansionLimit(protectDetectXXERule);
        if (expansionLimit > UNDEFINED_LIMIT && expansionLength > expansionLimit) {
            return protectDetectXXERule;
        }

        return null;
    }

    public DeserialRuleStorage getDosRuleStorage() {
        return dosRuleStorage;
    }

    public DeserialRuleStorage getRceRuleStorage() {
        return rceRuleStorage;
    }

    /**
     * Each XXE rule is unlinked before it is unloaded, and the field is cleared afterwards so the
     * has*XXERule checks fail from then on.
     */
    @Override
    public void deactivate() {
        if (hasProtectDetectXXERule()) {
            this.ruleEventService.processRuleUnlink(this.protectDetectXXERule);
            this.ruleEventService.processRuleUnload(this.protectDetectXXERule);
            this.protectDetectXXERule = null;
        }
        if (hasAllowXXERule()) {
            this.ruleEventService.processRuleUnlink(this.allowXXERule);
            this.ruleEventService.processRuleUnload(this.allowXXERule);
            this.allowXXERule = null;
        }
        this.dosRuleStorage.clearRules();
        this.rceRuleStorage.clearRules();
    }

    /**
     * Links only the XXE rules that are present, then commits whatever the deserial storages have
     * collected.
     */
    @Override
    public void activate() {
        if (hasProtectDetectXXERule()) {
            this.ruleEventService.processRuleLink(this.protectDetectXXERule);
        }
        if (hasAllowXXERule()) {
            this.ruleEventService.processRuleLink(this.allowXXERule);
        }
        this.dosRuleStorage.commit();
        this.rceRuleStorage.commit();
    }

    /**
     * Two storages are equal when both XXE slots and both deserial storages are equal; hashCode
     * uses the same four fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MarshalRuleStorage)) {
            return false;
        }
        final MarshalRuleStorage that = (MarshalRuleStorage) obj;
        return (ObjectsUtils.equals(this.protectDetectXXERule, that.protectDetectXXERule) &&
                ObjectsUtils.equals(this.allowXXERule, that.allowXXERule) &&
                ObjectUtils.equals(this.dosRuleStorage, that.dosRuleStorage) &&
                ObjectUtils.equals(this.rceRuleStorage, that.rceRuleStorage));
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.protectDetectXXERule, this.allowXXERule, this.dosRuleStorage, this.rceRuleStorage);
    }

    @Override
    public boolean isEmpty() {
        return ((this.protectDetectXXERule == null) &&
                (this.allowXXERule == null) &&
                this.dosRuleStorage.isEmpty() &&
                this.rceRuleStorage.isEmpty());
    }

    /**
     * Returns true only when the rule is stored. Every XXE rejection is reported through
     * processRuleLinkError and then returns false. Rules without XXE configuration go to a
     * deserial storage or are refused.
     */
    @Override
    public boolean addRule(ArmrMarshal marshal) {
        final ExternalXmlEntityConfig config = marshal.getExternalXmlEntityConfig();
        if (config != null) { // This is a marshal rule with XXE configuration
            // The allow branch requires a non-empty 'uri' list and forbids positive reference
            // limits. The protect/detect branch forbids a 'uri' list.
            final boolean allowRule = ArmrRuleReader.isAllowed(marshal);
            if (allowRule) {
                if (hasAllowXXERule()) {
                    this.ruleEventService.processRuleLinkError(
                            marshal, "Rule duplicate, attempted to add another Marshal rule with an action of allow"
                    );
                    return false;
                }
                if (ArmrRuleReader.armrListSizeIsZero(config.getUris())) {
                    this.ruleEventService.processRuleLinkError(
                            marshal, "Rule misconfiguration, rule should define at least one 'uri' which is allowed"
                    );
                    return false;
                }
                if (ArmrRuleReader.armrIntegerGreaterThanZero(config.getReferenceLimit()) ||
                        ArmrRuleReader.armrIntegerGreaterThanZero(config.getReferenceExpansionLimit())) {
                    this.ruleEventService.processRuleLinkError(
                            marshal, "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow"
                    );
                    return false;
                }
            } else {
                if (hasProtectDetectXXERule()) {
                    this.ruleEventService.processRuleLinkError(
                            marshal, "Rule duplicate, attempted to add another Marshal rule with an action of protect/detect"
                    );
                    return false;
                }

                if (ArmrRuleReader.armrListSizeGreaterThanZero(config.getUris())) {
                    this.ruleEventService.processRuleLinkError(
                            marshal, "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect"
                    );
                    return false;
                }
            }

            // Stores the rule only if its uri list or one of its limits passes the
            // greater-or-equal-to-zero check. A protect or detect action is tested before
            // allowRule, so it decides the slot.
            if (ArmrRuleReader.armrListSizeGreaterThanOrEqualToZero(config.getUris()) ||
                    ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(config.getReferenceLimit()) ||
                    ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(config.getReferenceExpansionLimit())) {
                if (ruleHasProtectOrDetectAction(marshal)) {
                    this.protectDetectXXERule = marshal;
                    return true;
                } else if (allowRule) {
                    this.allowXXERule = marshal;
                    return true;
                }
            }
            // Reached when the rule's action is neither allow nor protect/detect, or when the
            // check above fails; such a rule is not stored.
            return false;
        }

        // This is not a XXE configuration, but still could be a marshal rule

        final ArmrList types = marshal.getArmrDeserializeTypes();
        if (types != null) {
            // Only rules whose deserialize types include the Java key are taken. DoS is tested
            // first, so a rule flagged for both DoS and RCE lands only in the DoS storage.
            if (ArmrPrimitives.toJavaBoolean(types.contains(ArmrGeneralConstants.JAVA_KEY))) {
                if (marshal.onDenialOfService() == ArmrBoolean.TRUE) {
                    return this.dosRuleStorage.addRule(marshal);
                }

                if (marshal.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
                    return this.rceRuleStorage.addRule(marshal);
                }
            }
        }

        return false;
    }

    /**
     * Does nothing unless ArmrRuleReader.shouldLog allows the rule. Otherwise the event carries
     * the reason and the whole XML text. When a servlet event is current, it also carries the
     * local address and port. The limiter's isAboveLimit result goes to processEvent.
     */
    public void logEvent(ArmrMarshal marshal, String message, XML xml) {
        if (!ArmrRuleReader.shouldLog(marshal)) {
            return;
        }

        final ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(
                marshal, "An XML payload has been detected that requires attention"
        );

        event.addSystemExtension(
                "reason", message
        );

        event.addSystemExtension(
                "payload", xml.toString()
        );

        final ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
        if (threadEvent != null) {
            event.addSystemExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress(threadEvent));
            event.addSystemExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort(threadEvent));
        }

        this.ruleEventService.processEvent(event, this.ruleLimiter.isAboveLimit(marshal));
    }

    /**
     * Builds a fresh set of URI strings from the rule's 'uri' list. A null rule gives an empty
     * set. An empty list gives the wildcard set for protect/detect rules and an empty set for any
     * other rule.
     */
    private static Set<String> getConfiguredUris(ArmrMarshal rule) {
        if (rule == null) {
            return EMPTY_URI_SET;
        }
        final ArmrList list = rule.getExternalXmlEntityConfig().getUris();

        if (!ArmrRuleReader.armrListSizeGreaterThanZero(list)) {
            return ruleHasProtectOrDetectAction(rule) ? ANY_URI_SET : EMPTY_URI_SET;
        }

        final Set<String> someURL = new HashSet<>();
        final ArmrObjectIterator it = list.getObjectIterator();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            someURL.add(it.next().toString());
        }

        return someURL;
    }

    /**
     * Shows "UNDEFINED" for a rule whose limit resolves to -1. A protect/detect rule with no limit
     * resolves to 0 and shows "0".
     */
    public static String getConfiguredRefLimitMessage(ArmrMarshal rule) {
        final long refLimit = getConfiguredReferenceLimit(rule);
        if (refLimit == UNDEFINED_LIMIT) {
            return MarshalRuleStorage.UNDEFINED_MESSAGE;
        }
        return String.valueOf(refLimit);
    }

    public static String getConfiguredRefExpansionLimitMessage(ArmrMarshal rule) {
        final long refExpansionLimit = getConfiguredExpansionLimit(rule);
        if (refExpansionLimit == UNDEFINED_LIMIT) {
            return MarshalRuleStorage.UNDEFINED_MESSAGE;
        }
        return String.valueOf(refExpansionLimit);
    }

    /**
     * A null rule counts as having neither action.
     */
    private static boolean ruleHasProtectOrDetectAction(ArmrMarshal rule) {
        if (rule == null) {
            return false;
        }
        final ArmrActionType actionType = rule.getAction().getActionType();
        return ArmrActionType.PROTECT.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    /**
     * A positive 'reference-limit' is returned as is. Otherwise protect/detect rules get ZERO and
     * other rules get UNDEFINED_LIMIT. The rule must have an ExternalXmlEntityConfig, since it is
     * read without a null check.
     */
    private static long getConfiguredReferenceLimit(ArmrMarshal rule) {
        final ArmrInteger refLimit = rule.getExternalXmlEntityConfig().getReferenceLimit();

        if (!ArmrRuleReader.armrIntegerGreaterThanZero(refLimit)) {
            return ruleHasProtectOrDetectAction(rule) ? ZERO : UNDEFINED_LIMIT;
        }

        return ArmrPrimitives.toJavaInt(refLimit);
    }

    /**
     * Same resolution as getConfiguredReferenceLimit, using 'reference-expansion-limit'.
     */
    private static long getConfiguredExpansionLimit(ArmrMarshal rule) {
        final ArmrInteger expansionLimit = rule.getExternalXmlEntityConfig().getReferenceExpansionLimit();

        if (!ArmrRuleReader.armrIntegerGreaterThanZero(expansionLimit)) {
            return ruleHasProtectOrDetectAction(rule) ? ZERO : UNDEFINED_LIMIT;
        }

        return ArmrPrimitives.toJavaInt(expansionLimit);
    }

    /**
     * Any exception gives false. That covers a URI that URI.create rejects, and a URI without a
     * host, where isSafeDomain is called with null.
     */
    private static boolean isTrustableURI(String url) {
        try {
            final URI uri = URI.create(url);
            return MarshalRuleStorage.isDTDFile(uri) || isSafeDomain(uri);
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean isDTDFile(URI uri) {
        final String protocol = uri.getScheme();
        if (protocol != null && !FILE_PROTOCOL.equalsIgnoreCase(protocol)) {
            return false;
        }

        final String authority = uri.getRawAuthority();
        if (authority != null && !authority.isEmpty() && !"localhost".equalsIgnoreCase(authority)) {
            return false;
        }

        final String path = uri.getPath();
        if (path == null) {
            return false;
        }

        return path.endsWith(DTD_FILE_SUFFIX);
    }

    private static boolean isSafeDomain(URI uri) {
        return isSafeDomain(uri.getHost());
    }

    /**
     * Matches a listed domain exactly, or a host ending in "." plus that domain. A host that
     * merely ends in the domain's letters without the dot does not match. The comparison is
     * case-sensitive.
     */
    static boolean isSafeDomain(String domain) {
        for (String trustedDomain : TRUSTED_DOMAINS) {
            // Match the trusted domain itself or one of its subdomains
            if (domain.equals(trustedDomain) || domain.endsWith("." + trustedDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The duplicate-rule message is keyed on DOS_KEY, so errors from this storage name the DoS
     * rule type.
     */
    private static DeserialRuleStorage createDosRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        return new DeserialRuleStorage(
                Messages.RulesValidation.duplicateDeserialRule(ArmrMarshalConstants.DOS_KEY.toString()),
                ruleLimiter,
                ruleEventService,
                new DeserialConfiguration(
                        1024L
                )
        );
    }

    /**
     * Built the same way as the DoS storage, but its duplicate-rule message uses RCE_KEY.
     */
    private static DeserialRuleStorage createRceRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        return new DeserialRuleStorage(
                Messages.RulesValidation.duplicateDeserialRule(ArmrMarshalConstants.RCE_KEY.toString()),
                ruleLimiter,
                ruleEventService,
                new DeserialConfiguration(
                        1024L
                )
        );
    }
}
