package renlera.api.socket;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code socket("name"): connect(client: "10.0.0.1:80") ... endsocket}
 */
public interface ArmrSocket extends ArmrDataInputsRule, ArmrApiFilterRule {

	ArmrSocketOperation getSocketOperation();
}
