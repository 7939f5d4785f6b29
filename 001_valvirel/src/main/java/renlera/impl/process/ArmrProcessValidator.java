package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * <pre>
 * process("name"):
 *   execute("/bin/sh", "*cmd.exe")
 *   input(http)          # optional
 *   protect(...) | detect(...) | allow(...)
 * endprocess
 * </pre>
 */
public class ArmrProcessValidator extends ArmrRuleValidator<ArmrProcess> {

	public ArmrProcessValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrProcess> createBuilder() throws InvalidArmrRuleException {
		final ArmrList processes = strings("execute", require("execute"));
		if (processes.size().intValue() == 0) throw invalid("execute(...) takes at least one process");

		final ArmrRuleBuilderImpl<ArmrProcess> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrProcessImpl(b, processes));
		takeDataInputs(builder);
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		return builder;
	}

	static final class ArmrProcessImpl extends ArmrRuleImpl implements ArmrProcess {

		private final ArmrList processes;

		ArmrProcessImpl(ArmrRuleBuilderImpl<ArmrProcess> builder, ArmrList processes) {
			super(ArmrRuleType.PROCESS, builder);
			this.processes = processes;
		}

		@Override
		public ArmrList getProcessList() {
			return processes;
		}
	}
}
