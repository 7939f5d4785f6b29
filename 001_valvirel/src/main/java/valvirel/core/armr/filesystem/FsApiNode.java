/*
 * Pairs one path pattern's merged handler specification, built up as rules are added, with the
 * handler that commit later creates from it.
 */
package valvirel.core.armr.filesystem;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrRulePriority;

final class FsApiNode<PAYLOAD, R> {

    ApipHandlerSpecification<R> spec;
    ApipOperationHandler<PAYLOAD> handler;

    public static <PAYLOAD, R extends ArmrActionableRule & ArmrDataInputsRule> FsApiNode<PAYLOAD, R> createOrUpdate(
            FsApiNode<PAYLOAD, R> original, R newValue) {

        // Reusing the original lets repeated rules at one pattern accumulate into a single
        // ACTION_AND_SEVERITY-prioritised spec.
        FsApiNode<PAYLOAD, R> node = original == null ? new FsApiNode<>() : original;
        node.spec = ApipHandlerSpecification.withRule(
                node.spec,
                newValue,
                ArmrRulePriority.ACTION_AND_SEVERITY);
        return node;
    }
}
