package valvirel.core.http.validation.handler;

import java.util.List;

import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.predicate.Predicate;

/**
 * Packages of predicates that will be evaluated for data. The object will log the predicates that decide the result
 *  of an evaluation
 *
 */
public final class PredicatesAndLogging {
    /**
     * Evaluated in list order. The two matching methods log only the first predicate that decides
     * the result.
     */
    private final List<Predicate<String>> predicates;
    private final LogHandler logAction;

    /**
     * Create a package with the given predicates and the given logging action
     * @param predicates List of predicates to evaluate
     * @param logAction handler to use if logging is required.
     */
    public PredicatesAndLogging(List<Predicate<String>> predicates, LogHandler logAction) {
        this.predicates = predicates;
        this.logAction = logAction;
    }


    /**
     * @param data data to search against
     * @return true if any predicates match, false otherwise
     */
    boolean matchesAnyPredicate(String data) {
        for (Predicate<String> predicate : predicates) {
            if (predicate.accepts(data)) {
                logAction.logEvent(predicate.getDescription(), data);
                return true;
            }
        }

        return false;
    }

    /**
     * Method looks at the predicates in order and stops at the first one that returns false, logging it.
     * @param data data to search against
     * @return true if any predicates do not match, false otherwise
     */
    boolean mismatchesAnyPredicate(String data) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(data)) {
                logAction.logEvent(predicate.getDescription(), data);
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluate all predicates against the given data and log any mismatched predicates.
     * @param data data to search against
     */
    void logAllMismatchedPredicates(String data) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(data)) {
                logAction.logEvent(predicate.getDescription(), data);
            }
        }
    }
}
