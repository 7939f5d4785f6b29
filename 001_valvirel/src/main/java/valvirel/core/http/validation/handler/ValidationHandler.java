package valvirel.core.http.validation.handler;

import java.util.List;

/**
 * The Validation Handler is responsible for applying all the rules of the HTTP validation feature. Validation involves
 *  transforming a list of predicates for a given value to a decision whether the value should be allowed to reach
 *  the application. In addition to evaluating the actual predicates this handler can decide to run event logging where
 *  needed
 *
 */
public final class ValidationHandler {
    private static final boolean DENY = false;
    private static final boolean ALLOW = true;

    private final List<PredicatesAndLogging> detectActions;
    private final List<PredicatesAndLogging> allowActions;
    private final List<PredicatesAndLogging> protectActions;

    /**
     * At most one level deep: a common handler never has common handlers of its own, which the
     * constructor enforces.
     */
    private final ValidationHandler commonHandlers;

    /**
     * Create a handler with all the predicates, events and common extensions from upper level predicates list.
     * @param detectActions Detect rules we must use to log entries that don't match them
     * @param allowActions Allow rules we must use to allow entries that match any of them
     * @param protectActions Protect rules we must use to block entries that fail any of them
     * @param commonHandlers any common handlers we need to consult if this doesn't produce a decision.
     */
    ValidationHandler(List<PredicatesAndLogging> detectActions,
                             List<PredicatesAndLogging> allowActions,
                             List<PredicatesAndLogging> protectActions,
                             ValidationHandler commonHandlers) {
        // Rejecting a nested chain means checkAccess needs only one extra pass over the common
        // lists for each stage.
        if (commonHandlers != null && commonHandlers.commonHandlers != null) {
            throw new IllegalArgumentException("Common handlers must have no own common handlers set");
        }
        this.detectActions = detectActions;
        this.allowActions = allowActions;
        this.protectActions = protectActions;
        this.commonHandlers = commonHandlers;
    }

    /**
     * Perform validation on the given data. All detect predicates are evaluated and every mismatch is logged; the
     *  allow and protect predicates are then evaluated until a decision is reached.
     *  Evaluation occurs as follows:
     *  - If any predicates in the detect action apply we always log the mismatch but then continue to evaluate
     *  - If any predicate match the allow action, the string is allowed and evaluation ends immediately
     *  - If any predicate mismatches in the protect action, the string is denied and logging is triggered also as
     *      per indicated in the detect action.
     *  - The string is then allowed by default.
     *
     *  It is worthwhile noticing that this gives precedence to the allow action over the protect action. A value
     *      accepted by the allow action is never denied by the protect action.
     *
     * @param data Data to validate
     * @return true if the request should be allowed, false otherwise
     */
    public boolean checkAccess(String data) {

        // Detect always logs but never decides
        for (PredicatesAndLogging handler : detectActions) {
            handler.logAllMismatchedPredicates(data);
        }
        // Common detect rules run after this handler's own, so both sets are logged for every
        // value, whatever the decision.
        if (commonHandlers != null) {
            for (PredicatesAndLogging handler : commonHandlers.detectActions) {
                handler.logAllMismatchedPredicates(data);
            }
        }

        // If something in the allow action matches then we accept even if more stuff fails
        for (PredicatesAndLogging handler : allowActions) {
            // Allow returns before any protect predicate is evaluated, so protect rules never log
            // for an allowed value.
            if (handler.matchesAnyPredicate(data)) {
                return ALLOW;
            }
        }
        // Own allow rules are tried before the common ones, but a match in either one is enough to
        // allow.
        if (commonHandlers != null) {
            for (PredicatesAndLogging handler : commonHandlers.allowActions) {
                if (handler.matchesAnyPredicate(data)) {
                    return ALLOW;
                }
            }

        }

        // We applied allow. Protect denies if input does not match a single predicate
        for (PredicatesAndLogging handler : protectActions) {
            // The first failing protect predicate denies. Its description is the one logged, and
            // later predicates are not evaluated.
            if (handler.mismatchesAnyPredicate(data)) {
                return DENY;
            }
        }
        // Common protect rules run only if all of this handler's own protect rules passed. With
        // every list empty, the value is allowed.
        if (commonHandlers != null) {
            for (PredicatesAndLogging handler : commonHandlers.protectActions) {
                if (handler.mismatchesAnyPredicate(data)) {
                    return DENY;
                }
            }

        }

        // If none of the lists decides to block value then we allow by default
        return ALLOW;
    }
}
