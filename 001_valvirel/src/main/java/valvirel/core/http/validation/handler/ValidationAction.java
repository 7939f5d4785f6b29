package valvirel.core.http.validation.handler;

/**
 * The action of an input validation rule: which list of the handler its predicates join.
 */
public enum ValidationAction {
    DETECT,
    ALLOW,
    PROTECT
}
