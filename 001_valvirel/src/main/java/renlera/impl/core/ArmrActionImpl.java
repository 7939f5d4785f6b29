package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;

/**
 * A rule's action; with a target ({@code protect(connection: secure)}) it is a {@link WithAttribute}.
 */
public class ArmrActionImpl implements ArmrAction {

	private final ArmrActionType actionType;
	private final ArmrInteger severity;
	private final ArmrString logMessage;
	private final ArmrBoolean shouldLog;
	private final ArmrConstant stacktrace;

	public ArmrActionImpl(ArmrActionType actionType, ArmrInteger severity, ArmrString logMessage, ArmrBoolean shouldLog,
			ArmrConstant stacktrace) {
		this.actionType = actionType;
		this.severity = severity;
		this.logMessage = logMessage;
		this.shouldLog = shouldLog;
		this.stacktrace = stacktrace;
	}

	@Override
	public ArmrActionType getActionType() {
		return actionType;
	}

	@Override
	public ArmrInteger getSeverity() {
		return severity;
	}

	@Override
	public ArmrString getLogMessage() {
		return logMessage;
	}

	@Override
	public ArmrBoolean shouldLog() {
		return shouldLog;
	}

	@Override
	public ArmrBoolean hasStacktrace() {
		return ArmrBoolean.valueOf(stacktrace != null);
	}

	@Override
	public ArmrConstant getStacktrace() {
		return stacktrace;
	}

	@Override
	public String toString() {
		return actionType + "(message: \"" + logMessage + "\", severity: " + severity + ")";
	}

	/**
	 * An action with a target and attribute, and the named values that configure it.
	 */
	public static final class WithAttribute extends ArmrActionImpl implements ArmrActionWithAttribute {

		private final ArmrActionAttribute attribute;
		private final ArmrList configMap;

		public WithAttribute(ArmrActionImpl action, ArmrActionAttribute attribute, ArmrList configMap) {
			super(action.actionType, action.severity, action.logMessage, action.shouldLog, action.stacktrace);
			this.attribute = attribute;
			this.configMap = configMap;
		}

		@Override
		public ArmrActionTarget getTarget() {
			return attribute.getTarget();
		}

		@Override
		public ArmrActionAttribute getAttribute() {
			return attribute;
		}

		@Override
		public ArmrList getConfigMap() {
			return configMap;
		}
	}
}
