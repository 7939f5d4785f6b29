/*
 * Turns ARMR applications into enforcement. The apps are flattened into rules, each rule is
 * filtered and sorted by type into an ArmrPolicy, and each bucket is handed to its backend.
 * Classification runs without the lock and emits a load event, plus a skip or link-error event for
 * each rejected rule. The rules are checked in order for target OS, required version, support
 * strategy and stacktrace attributes. Applying takes the lock and calls all eleven backends, nine
 * held as fields and two static, with a non-short-circuit OR. The combined result switches servlet
 * request context tracking and is returned to the caller.
 */
package valvirel.core.policy;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.library.LibraryLoadingBackend;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.PatchBackend;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.FileSystem;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.servlet.ServletRequestTraps;

/**
 * ArmrRules maintains the information the vm needs to enforce ARMR policies.
 * <p>
 * The intent of this class is to be a single Armr rule consumer that classifies rules by type and forwards
 * each category to its {@link ArmrRulesBackend} or static backend.
 */
public class ArmrRules implements Policy {

    /**
     * A list holding only the "any" key. Target OS lists are compared with equals, so only a list
     * equal to this one counts as "any OS".
     */
    private static final ArmrList ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);
    /**
     * The only HTTP security features whose rules may ask for a full stacktrace; addRule rejects a
     * full stacktrace for any other feature.
     */
    private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES = Arrays.asList(ArmrHttpFeaturePattern.INPUT_VALIDATION,
            ArmrHttpFeaturePattern.XSS, ArmrHttpFeaturePattern.CSRF, ArmrHttpFeaturePattern.OPEN_REDIRECT);

    /**
     * Guards applyClassifiedRules, so that two concurrent applyRules calls cannot interleave their
     * updates across the backends.
     */
    private final Object lock = new Object();

    private final ArmrCapabilities armrCapabilities;
    private final ArmrRuleSupportStrategy ruleSupportStrategy;
    private final ArmrRuleServices armrRuleServices;
    private final ArmrRuleEventService ruleEventService;
    private final SystemEventService systemEventService;
    private final Recompiler recompiler;


    private final JREInfo jreInfo;
    private final OSInfo osInfo;
    private final FileSystem fileSystem;
    private final ArmrRulesBackend<ArmrMarshal> deserialBackend;
    private final ArmrRulesBackend<ArmrDns> dnsBackend;
    private final ArmrRulesBackend<ArmrFileSystem> fileSystemBackend;
    private final ArmrRulesBackend<ArmrHttp> httpBackend;
    private final ArmrRulesBackend<ArmrProcess> processBackend;
    private final ArmrRulesBackend<ArmrSanitization> sanitizationBackend;
    private final ArmrRulesBackend<ArmrSocket> socketBackend;
    private final ArmrRulesBackend<ArmrSql> sqlRuleBackend;
    private final ArmrRulesBackend<RapidPatch> rapidPatchBackend;
    private final BootCheck bootCheck;
    private final ClassLoader oceanicStartupStepsLoader;
    private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
    private final CodeBlockLogger codeBlockLogger;

    public ArmrRules(final ArmrCapabilities armrCapabilities, final ArmrRuleSupportStrategy ruleSupportStrategy,
                     final ArmrRuleServices armrRuleServices, SystemEventService systemEventService,
                     final Recompiler recompiler, final JREInfo jreInfo, final OSInfo osInfo, final FileSystem fileSystem,
                     final ArmrRulesBackend<ArmrMarshal> deserialBackend,
                     final ArmrRulesBackend<ArmrDns> dnsBackend,
                     final ArmrRulesBackend<ArmrFileSystem> fileSystemBackend,
                     final ArmrRulesBackend<ArmrHttp> httpBackend,
                     final ArmrRulesBackend<ArmrProcess> processBackend,
                     final ArmrRulesBackend<ArmrSanitization> sanitizationBackend,
                     final ArmrRulesBackend<ArmrSocket> socketBackend,
                     final ArmrRulesBackend<ArmrSql> sqlRuleBackend,
                     final ArmrRulesBackend<RapidPatch> rapidPatchBackend,
                     final BootCheck bootCheck, final ClassLoader oceanicStartupStepsLoader,
                     final ArmrCodeBlockCompiler armrCodeBlockCompiler, final CodeBlockLogger codeBlockLogger) {
        this.armrCapabilities = armrCapabilities;
        this.ruleSupportStrategy = ruleSupportStrategy;

        this.armrRuleServices = armrRuleServices;
        // Cached once from the rule services and used for every load, skip and link-error event
        // raised during classification.
        ruleEventService = armrRuleServices.getRuleEventService();
        this.systemEventService = systemEventService;
        this.recompiler = recompiler;

        this.jreInfo = jreInfo;
        this.osInfo = osInfo;
        this.fileSystem = fileSystem;

        this.deserialBackend = deserialBackend;
        this.dnsBackend = dnsBackend;
        this.fileSystemBackend = fileSystemBackend;
        this.httpBackend = httpBackend;
        this.processBackend = processBackend;
        this.rapidPatchBackend = rapidPatchBackend;
        this.sanitizationBackend = sanitizationBackend;
        this.socketBackend = socketBackend;
        this.sqlRuleBackend = sqlRuleBackend;
        this.bootCheck = bootCheck;
        this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
        this.armrCodeBlockCompiler = armrCodeBlockCompiler;
        this.codeBlockLogger = codeBlockLogger;
    }

    /**
     * Enforce the Armr policies described by {@code apps}.
     * 
     * @param apps {@linkplain ArmrApp Armr applications} to enforce.
     */
    @Override
    public boolean applyArmrApps(final Iterable<ArmrApp> apps) {
        // ArmrRuleReader flattens all apps into one sequence of rules; a rule keeps access to its
        // app, which addSupportedRule uses for the version check.
        return applyRules(ArmrRuleReader.readAllRules(apps));
    }

    /**
     * Enforce the Armr policies described by {@code rules}.
     *
     * @param rules {@linkplain ArmrRule Armr rules} to enforce.
     */
    boolean applyRules(final Iterable<ArmrRule> rules) {
        // Classified outside the lock.
        final ArmrPolicy newRules = classifyRules(rules);

        // Only the hand-off to the backends is serialized. A second caller can classify its rules
        // while the first is still applying.
        synchronized (lock) {
            return applyClassifiedRules(newRules);
        }
    }

    private boolean applyClassifiedRules(final ArmrPolicy rules) {
        // must be called within synchronized block on #lock
        // Note this impl uses "|" -- NOT "||" -- to avoid short circuiting.
        final ArmrVersion armrVersion = armrCapabilities.getLatestSupportedVersion();

        // Every backend is called in each pass, each with its own bucket, which may be empty. For
        // example, if deserialBackend returns true and all others return false, the result is
        // true, yet DNS, HTTP and the rest still receive their lists. With || they would be
        // skipped. The armrVersion passed to library loading is the latest supported version, not
        // the version an app requires.
        final boolean rulesInForce = deserialBackend.applyRules(rules.marshalRules)
                | dnsBackend.applyRules(rules.dnsRules)
                | fileSystemBackend.applyRules(rules.filesystemRules)
                | httpBackend.applyRules(rules.httpRules)
                | LibraryLoadingBackend.applyRules(armrVersion, rules.libraryRules, armrRuleServices, systemEventService, fileSystem)
                | PatchBackend.applyRules(rules.patchRules, armrRuleServices.getRuleEventService(), recompiler, jreInfo, bootCheck, oceanicStartupStepsLoader, armrCodeBlockCompiler, codeBlockLogger)
                | processBackend.applyRules(rules.processRules)
                | sanitizationBackend.applyRules(rules.sanitizationRules)
                | socketBackend.applyRules(rules.socketRules)
                | sqlRuleBackend.applyRules(rules.sqlRules)
                | rapidPatchBackend.applyRules(rules.rapidPatches);

        // Request context tracking follows the combined backend result.
        ServletRequestTraps.setTrackRequestContext(rulesInForce);
        return rulesInForce;
    }

    /**
     * Returns true when the action has no stacktrace attribute. Otherwise the rule passes only if
     * the value's text is "full" in any letter case, so "FULL" passes and any other text fails.
     */
    private static boolean isStacktraceValid(final ArmrActionableRule rule) {
        if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
            return true;
        }

        return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    /**
     * Plain list membership test against STACKTRACE_SUPPORTED_HTTP_FEATURES.
     */
    private static boolean isStacktraceAllowed(final ArmrHttpFeaturePattern policyType) {
        return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(policyType);
    }

    private ArmrPolicy classifyRules(final Iterable<ArmrRule> armrRules) {
        // A fresh policy is built on every call, so each bucket holds only the rules from this
        // batch.
        final ArmrPolicy rules = new ArmrPolicy();

        for (final ArmrRule armrRule : armrRules) {
            addSupportedRule(rules, armrRule);
        }

        return rules;
    }

    private void addSupportedRule(final ArmrPolicy rules, final ArmrRule armrRule) {
        // The load event is sent for every rule before any check, so each rejected rule has both a
        // load event and a skip or error event.
        ruleEventService.processRuleLoad(armrRule);

        // An OS mismatch is reported as a skip, unlike the later checks, which report link errors.
        if (!isRuleIsApplicableToOs(armrRule)) {
            ruleEventService.processRuleLinkSkipped(armrRule, "rule is not applicable to the currently running " +
                "operating system");
            return;
        }

        // The version tested is the one required by the rule's app, so all rules from an app with
        // an unsupported version fail here.
        if (!armrCapabilities.isSupportedVersion(armrRule.getApp().getRequiredVersion())) {
            ruleEventService.processRuleLinkError(armrRule, Messages.unsupportedArmrVersion(armrRule.getApp().getRequiredVersion()));
            return;
        }

        if (!ruleSupportStrategy.supportsArmrRule(armrRule)) {
            ruleEventService.processRuleLinkError(armrRule, Messages.ruleNotSupported());
            return;
        }

        // Only actionable rules carry an action, so other rule kinds skip the stacktrace check.
        if (armrRule instanceof ArmrActionableRule && !isStacktraceValid((ArmrActionableRule) armrRule)) {
            ruleEventService.processRuleLinkError(armrRule, "rule action stacktrace attribute is invalid");
            return;
        }

        // Rules that pass every check may still be rejected in addRule, either for an HTTP
        // stacktrace or for an unknown rule type.
        addRule(rules, armrRule);
    }

    private void addRule(final ArmrPolicy rules, final ArmrRule armrRule) {
        final ArmrRuleType ruleType = armrRule.getRuleType();
        // Each case casts the rule to the class that matches its declared type before adding it to
        // that type's bucket.
        switch (ruleType) {
            //supported rules
            case DNS:
                rules.dnsRules.add((ArmrDns) armrRule);
                break;
            case FILESYSTEM:
                rules.filesystemRules.add((ArmrFileSystem) armrRule);
                break;
            case HTTP:
                final ArmrHttp httpRule = (ArmrHttp) armrRule;
                // A full stacktrace is accepted only for the four supported features. For example,
                // an XSS rule asking for a full stacktrace is kept, while a rule for any feature
                // outside the list with the same request is rejected and never reaches httpRules.
                if (!isStacktraceAllowed(httpRule.getSecurityFeature()) && ArmrRuleReader.isStacktraceFull(
                    httpRule)) {
                    ruleEventService.processRuleLinkError(armrRule, "rule action stacktrace attribute is not allowed");
                    return;
                }
                rules.httpRules.add(httpRule);
                break;
            case LIBRARY:
                rules.libraryRules.add((ArmrLibrary) armrRule);
                break;
            case MARSHAL:
                rules.marshalRules.add((ArmrMarshal) armrRule);
                break;
            case PATCH:
                rules.patchRules.add((ArmrPatch) armrRule);
                break;
            case PROCESS:
                rules.processRules.add((ArmrProcess) armrRule);
                break;
            case SANITIZATION:
                rules.sanitizationRules.add((ArmrSanitization) armrRule);
                break;
            case SOCKET:
                rules.socketRules.add((ArmrSocket) armrRule);
                break;
            case SQL:
                rules.sqlRules.add((ArmrSql) armrRule);
                break;
            case RAPIDPATCH:
                rules.rapidPatches.add((RapidPatch) armrRule);
                break;
            // unimplemented or non-existent rules
            default:
                // Any rule type without a case above only produces a link error and is not added
                // to any bucket.
                ruleEventService.processRuleLinkError(armrRule, Messages.unsupportedRuleType(armrRule.getRuleType()));
        }
    }

    /**
     * Checks if a rule is applicable to the currently running operating system
     *
     * @return true if the rule targets any OS or if the current OS was specified, false otherwise
     */
    private boolean isRuleIsApplicableToOs(final ArmrRule armrRule) {
        // The rule is applicable when its target list equals ANY_OPERATING_SYSTEM, or when it
        // contains the lower-cased text of the current OS.
        final ArmrList targetOS = armrRule.getTargetOSList();
        if (targetOS.equals(ANY_OPERATING_SYSTEM)) {
            return true;
        }

        // osInfo's toString is lower-cased before lookup, so only lower-case constants in the
        // rule's list can match it.
        return ArmrPrimitives.toJavaBoolean(targetOS.contains(ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())));
    }
}
