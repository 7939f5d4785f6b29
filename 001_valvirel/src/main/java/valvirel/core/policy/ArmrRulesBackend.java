package valvirel.core.policy;

import java.util.List;

/**
 * Puts the rules of one type in force, replacing those it held.
 *
 * @param <R> the type of rule
 */
public interface ArmrRulesBackend<R> {

    /**
     * @return true if rules of this type are in force afterwards
     */
    boolean applyRules(List<R> rules);
}
