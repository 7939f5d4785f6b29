package renlera.impl.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * dns("name"):
 *   lookup("host.example.com") | lookup(any)
 *   input(http)          # optional
 *   api(...)             # optional
 *   protect(...) | detect(...) | allow(...)
 * enddns
 * </pre>
 */
public class ArmrDnsValidator extends ArmrRuleValidator<ArmrDns> {

	public ArmrDnsValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrDns> createBuilder() throws InvalidArmrRuleException {
		final List<ArmrObject> lookup = positional("lookup", require("lookup"), 1);
		if (lookup.isEmpty()) throw invalid("lookup(...) takes a host name or any");
		final ArmrObject target = lookup.get(0);
		final boolean any = ArmrGeneralConstants.ANY_KEY.equals(target);
		if (!any) string("lookup", target);

		final ArmrRuleBuilderImpl<ArmrDns> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrDnsImpl(b, target, any));
		takeDataInputs(builder);
		takeApiFilter(builder);
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		return builder;
	}

	static final class ArmrDnsImpl extends ArmrRuleImpl implements ArmrDns {

		private final ArmrObject lookupTarget;
		private final boolean allTargets;

		ArmrDnsImpl(ArmrRuleBuilderImpl<ArmrDns> builder, ArmrObject lookupTarget, boolean allTargets) {
			super(ArmrRuleType.DNS, builder);
			this.lookupTarget = lookupTarget;
			this.allTargets = allTargets;
		}

		@Override
		public ArmrObject getLookupTarget() {
			return lookupTarget;
		}

		@Override
		public ArmrBoolean onAllTargets() {
			return ArmrBoolean.valueOf(allTargets);
		}
	}
}
