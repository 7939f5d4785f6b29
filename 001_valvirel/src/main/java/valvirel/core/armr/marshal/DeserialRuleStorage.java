/*
 * Holds the single actionable deserialization rule and reports on its behalf. addRule defers
 * duplicate handling to the parent and, on success, caches whether the rule protects and whether
 * it logs. The log methods build a rule execution event, attach limit and method-name extensions,
 * and pass it on with the limiter's above-limit verdict for the rule, unless logging is off.
 * commit links the rule to the event service, and clearRules unlinks and unloads it before the
 * parent clears it; both do nothing when the storage is empty.
 */
package valvirel.core.armr.marshal;

import renlera.api.core.ArmrActionableRule;

import java.io.IOException;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.UnsafeUtils;

public class DeserialRuleStorage extends ArmrSingleRuleStorage<ArmrActionableRule> {
	private static final String JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL = "java.io.ObjectInputStream.read()";

	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;

	private boolean isProtect;
	private boolean shouldLog;

	private final String maxInvocationsLimit;
	private final String maxBytesLimit;

	DeserialRuleStorage(String ruleDuplicateMessage, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
			DeserialConfiguration configuration) {

		super(ruleEventService, ruleDuplicateMessage);
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;

		// The limits are only used as event extension values, so they are turned into strings
		// once, here.
		this.maxInvocationsLimit = Integer.toString(configuration.getMaxInvocationsLimit());
		this.maxBytesLimit = Long.toString(configuration.getMaxBytesLimit());
	}

	@Override
	public boolean addRule(ArmrActionableRule rule) {
		if (!super.addRule(rule)) {
			return false;
		}

		// The flags change only after the parent accepts the rule, so a rejected rule leaves the
		// earlier rule's settings in place.
		isProtect = ArmrRuleReader.isProtect(rule);
		shouldLog = ArmrRuleReader.shouldLog(rule);

		return true;
	}

	/**
	 * Any state that is not protect counts as detect, including before any rule is added, when
	 * isProtect is still false.
	 */
	public boolean isActionDetect() {
		return !isActionProtect();
	}

	public boolean isActionProtect() {
		return isProtect;
	}

	/**
	 * Protects against the attack by throwing an exception.
	 */
	public void protect() {
		// IOException is checked and protect declares no throws clause, so it is passed to
		// UnsafeUtils.throwException instead of being thrown directly.
		UnsafeUtils.throwException(new IOException());
	}

	public void logDosMaxBytesReadEvent(long bytesRead) {
		if (!shouldLog) return;

		ArmrRuleEvent event = makeRuleEvent(JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);

		event.addSystemExtension("bytesLimit", maxBytesLimit);
		event.addSystemExtension("methodName", JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
		event.addSystemExtension("bytesRead", Long.toString(bytesRead));

		// The limiter is asked about the stored rule itself, not about this event's values.
		ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
	}

	public void logInvocationsLimitEvent(String methodName) {
		if (!shouldLog) return;

		ArmrRuleEvent event = makeRuleEvent(methodName);

		event.addSystemExtension("reason", "CWE-400: Uncontrolled CPU consumption via API abuse");
		event.addSystemExtension("limit", maxInvocationsLimit);
		event.addSystemExtension("methodName", methodName);
		ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
	}

	public void logMethodInvocationEvent(String methodName) {
		if (!shouldLog) return;

		ArmrRuleEvent event = makeRuleEvent(methodName);

		event.addSystemExtension("methodName", methodName);
		ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
	}

	// Helper method to avoid repetitive code.
	private final ArmrRuleEvent makeRuleEvent(String name) {
		return ArmrRuleEventCreator.createRuleExecutionEvent(armrRule, name);
	}

	void commit() {
		// With no stored rule there is nothing to link to the event service.
		if (isEmpty()) {
			return;
		}

		ruleEventService.processRuleLink(armrRule);
	}

	@Override
	public void clearRules() {
		if (isEmpty()) {
			return;
		}

		// The event service is told about the unlink and unload before the parent clears the rule.
		ruleEventService.processRuleUnlink(armrRule);
		ruleEventService.processRuleUnload(armrRule);
		super.clearRules();
	}
}
