package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Creates and keeps track of {@link OperationHandler}s created for different {@link ArmrActionableRule}s.
 *
 * @see #register(ArmrActionableRule)
 * @see #summonHandler(ArmrActionableRule)
 * @see #createReport()
 */
public final class OperationHandlerMaker<R extends ArmrActionableRule, P> {

    private final EventPayloadHandler<R, P> cefPayloadHandler;
    /**
     * Every key of handlersForRules is also in knownRules, because summonHandler registers a rule
     * before caching it.
     */
    private final Set<R> knownRules = new HashSet<>();
    private final Map<R, OperationHandler<P>> handlersForRules = new HashMap<>();
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    public OperationHandlerMaker(
            EventPayloadHandler<R, P> cefPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService) {

        this.cefPayloadHandler = cefPayloadHandler;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Registers a rule to be tracked for later {@link #createReport() inclusion into the report}.
     * Is getting invoked automatically by {@link #summonHandler(ArmrActionableRule)}.
     */
    public void register(R rule) {
        knownRules.add(rule);
    }

    /**
     * @return all registered rules
     */
    public Collection<R> getKnownRules() {
        // Returns the live set, not a copy. Changes to it alter the maker and later reports.
        return knownRules;
    }

    /**
     * @return existing or newly created {@link OperationHandler} for the specified rule
     * @see #register(ArmrActionableRule)
     */
    public OperationHandler<P> summonHandler(R rule) {
        register(rule);
        // Handlers are cached by the rule's equals/hashCode. createHandler never returns null, so
        // null here only means no handler has been created yet.
        OperationHandler<P> operationHandler = handlersForRules.get(rule);
        if (operationHandler != null) {
            return operationHandler;
        }

        operationHandler = OperationHandler.createHandler(rule, cefPayloadHandler, ruleLimiter, ruleEventService);
        handlersForRules.put(rule, operationHandler);

        return operationHandler;
    }

    /**
     * Create a report based on the current status of the maker, i.e. all encountered rules.
     * Rules are marked as unused if they have no handler for them.
     * A handler is created when a rule results in an operation coming through.
     */
    public RuleUsageReport<R> createReport() {
        // Works on copies so the report does not share the maker's collections. A rule counts as
        // unused if it was registered but never summoned.
        Set<R> unusedRules = new HashSet<>(knownRules);
        HashSet<R> usedRules = new HashSet<>(handlersForRules.keySet());
        unusedRules.removeAll(usedRules);

        return new RuleUsageReport<>(usedRules, unusedRules, ruleEventService);
    }
}
