package renlera.api.core;

/**
 * A rule that acts when it matches: {@code protect(...)}, {@code detect(...)} or {@code allow(...)}.
 */
public interface ArmrActionableRule extends ArmrRule {

	ArmrAction getAction();
}
