/*
 * Collects predicate packages into detect, allow and protect lists and turns them into a
 * ValidationHandler. Each list keeps the order in which packages were added, which is the order
 * checkAccess walks them. Every createHandler call copies all three lists, so packages added
 * afterwards never reach a handler that was already built.
 */
package valvirel.core.http.validation.handler;

import java.util.ArrayList;
import java.util.List;

public final class ValidationHandlerBuilder {
    private final List<PredicatesAndLogging> detectActions = new ArrayList<>();
    private final List<PredicatesAndLogging> allowActions = new ArrayList<>();
    private final List<PredicatesAndLogging> protectActions = new ArrayList<>();

    private void addDetectActions(PredicatesAndLogging action) {
        detectActions.add(action);
    }

    private void addAllowActions(PredicatesAndLogging action) {
        allowActions.add(action);
    }

    private void addProtectActions(PredicatesAndLogging action) {
        protectActions.add(action);
    }

    /**
     * Routes the package to the list for its action; for allow and protect lists, the first
     * package to reach a decision wins, so call order matters.
     */
    public void addAction(ValidationAction action, PredicatesAndLogging predicates) {
        switch (action) {
            case DETECT:
                addDetectActions(predicates);
                break;
            case ALLOW:
                addAllowActions(predicates);
                break;
            case PROTECT:
                addProtectActions(predicates);
                break;
        }
    }

    /**
     * UrlBasedLookupBuilder uses this to pass a null common handler instead of an empty handler
     * for any URL.
     */
    public boolean isEmpty() {
        return detectActions.isEmpty() && allowActions.isEmpty() && protectActions.isEmpty();
    }

    public ValidationHandler createHandler() {
        return new ValidationHandler(
                new ArrayList<>(detectActions),
                new ArrayList<>(allowActions),
                new ArrayList<>(protectActions),
                null
        );
    }

    /**
     * The given handler must have no common handler of its own, or the ValidationHandler
     * constructor throws IllegalArgumentException; passing null gives the same result as
     * createHandler().
     */
    public ValidationHandler createHandler(ValidationHandler commonHandlers) {
        return new ValidationHandler(
                new ArrayList<>(detectActions),
                new ArrayList<>(allowActions),
                new ArrayList<>(protectActions),
                commonHandlers
        );
    }
}
