package valvirel.core.armr;

/**
 * Collects the rules of one type before they are put in force as a whole.
 *
 * @param <R> the type of rule
 */
public interface ArmrStorage<R> {

	/**
	 * @return true if the rule was taken; false if it was rejected (the rejection has been reported)
	 */
	boolean addRule(R rule);

	/**
	 * @return true if no rule was taken
	 */
	boolean isEmpty();
}
