package renlera.impl.core;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;

import java.util.HashMap;
import java.util.Map;

public class ArmrAppImpl implements ArmrApp {

	private final ArmrString appName;
	private final ArmrObject appVersion;
	private final ArmrVersion requiredVersion;
	private final ArmrRule[] rules;
	// values the app's patches keep between executions
	private final Map<String, Object> savedValues = new HashMap<>();

	public ArmrAppImpl(ArmrString appName, ArmrObject appVersion, ArmrVersion requiredVersion, ArmrRule[] rules) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.requiredVersion = requiredVersion;
		this.rules = rules;
		for (ArmrRule rule : rules) {
			if (rule instanceof ArmrRuleImpl) {
				((ArmrRuleImpl) rule).setApp(this);
			}
		}
	}

	@Override
	public ArmrString getAppName() {
		return appName;
	}

	@Override
	public ArmrObject getAppVersion() {
		return appVersion;
	}

	@Override
	public ArmrVersion getRequiredVersion() {
		return requiredVersion;
	}

	@Override
	public ArmrRuleIterator getRuleIterator() {
		return new ArmrRuleIterator(rules);
	}

	public void saveValue(String key, Object value) {
		synchronized (savedValues) {
			savedValues.put(key, value);
		}
	}

	public Object restoreValue(String key) {
		synchronized (savedValues) {
			return savedValues.get(key);
		}
	}

	@Override
	public String toString() {
		return "app(\"" + appName + "\")";
	}
}
