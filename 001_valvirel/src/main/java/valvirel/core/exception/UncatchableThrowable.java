package valvirel.core.exception;

import renlera.api.core.ArmrActionableRule;

/**
 * Thrown to abort the application's operation when a rule blocks it. It is an Error so that the application's
 * catch blocks for exceptions let it through, and the recompiled catch blocks for Throwable rethrow it, until the
 * agent's own handler applies the action of the rule that caused it.
 */
public final class UncatchableThrowable extends Error {
    private static final long serialVersionUID = 1L;

    private final transient ArmrActionableRule ruleCause;

    public UncatchableThrowable(final ArmrActionableRule ruleCause) {
        super("Blocked by a security rule", null, false, false);
        this.ruleCause = ruleCause;
    }

    /**
     * @return the rule whose action is to be applied
     */
    public ArmrActionableRule getRuleCause() {
        return ruleCause;
    }
}
