package valvirel.core.armr.handler;

import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;

/**
 * Checks operations against its paired tainting rule.
 * Makes sure that tainted operations detectable by the spec are protected.
 */
public final class TaintOperationHandler<P> {

    /**
     * a function that knows how to retrieve a relevant string from an event payload
     */
    public interface TaintStringExtractor<PAYLOAD> {
        /**
         * @return a string to query in the {@link TaintInformationService}
         */
        String getPrimaryString(PAYLOAD payload);
    }

    /**
     * For payloads that are themselves the string to look up.
     */
    public static final TaintStringExtractor<String> IDENTITY_EXTRACTOR = new TaintStringExtractor<String>() {
        @Override
        public String getPrimaryString(String payload) {
            return payload;
        }
    };

    /**
     * NO_APPLICABLE_TAINT means the base handler was not called. No event was logged and no allow
     * or protect decision was taken, so the caller decides.
     */
    public enum Outcome {ALLOW, PROTECT, NO_APPLICABLE_TAINT}

    private final OperationHandler<P> baseOperation;
    /** a set of taint sources applicable to the operation */
    private final EnumSet<TaintSource> taintSources;
    private final TaintStringExtractor<P> taintExtractor;
    private final TaintInformationService taintInformationService;

    public static <C> TaintOperationHandler<C> create(
            ArmrDataInputsRule rule, OperationHandler<C> baseOperation, TaintStringExtractor<C> taintExtractor,
            TaintInformationService taintInformationService) {

        // The taint sources are derived once from the rule's data inputs, at creation.
        return new TaintOperationHandler<>(baseOperation,
                ArmrRuleReader.createTaintSources(rule.getDataInputs()), taintExtractor, taintInformationService);
    }

    private TaintOperationHandler(
            OperationHandler<P> baseOperation, EnumSet<TaintSource> taintSources,
            TaintStringExtractor<P> taintExtractor, TaintInformationService taintInformationService) {

        this.baseOperation = baseOperation;
        this.taintSources = taintSources;
        this.taintExtractor = taintExtractor;
        this.taintInformationService = taintInformationService;
    }

    /**
     * Query the underling {@link TaintInformationService} and invoke the base operation handler if needed.
     * Additionally, take care of making sure that the base operation handler logs the operation
     * together with all relevant taint information regarding the respective protect or allow action it took.
     *
     * @param payload to check access for
     * @param eventExtensions arbitrary {@link TaintInformationService}-independent container with rule specific extensions
     *
     * @return the result of the check
     */
    public Outcome checkAccess(P payload, final ArmrRuleEventExtensionContainer eventExtensions) {
        final TaintData[] taintData = taintInformationService.getTaintData(taintExtractor.getPrimaryString(payload));
        // If the lookup finds nothing, or nothing overlaps this rule's sources, the base handler
        // is skipped entirely.
        if (taintData == null || !TaintDataUtils.hasAnyOfTaintSouces(taintData, taintSources)) {
            return Outcome.NO_APPLICABLE_TAINT;
        }

        // makes sure that event extensions generated from the taint data are added to the base operation logging event
        final ArmrRuleEventExtensionContainer taintExtensions =
                ArmrTaintedRuleEventExtensions.buildEventExtensions(taintData, taintSources);

        // The wrapper adds the caller's extensions first, then the taint ones. They reach an event
        // only when the base handler logs; the ALLOW and DENY constants never use them.
        return baseOperation.checkAccess(payload, new ArmrRuleEventExtensionContainer() {
            @Override
            public void addExtensions(ArmrRuleEvent event) {
                // adds generic extensions
                eventExtensions.addExtensions(event);
                // adds taint specific extensions
                taintExtensions.addExtensions(event);
            }
        }) ? Outcome.ALLOW : Outcome.PROTECT;
    }

    /**
     * Returns the live EnumSet. Changing it changes which taint sources this handler reacts to.
     */
    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }
}
