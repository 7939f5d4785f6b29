package renlera.java.builder;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrAppImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArmrAppBuilder {

	private ArmrString appName;
	private ArmrObject appVersion;
	private ArmrVersion requiredLanguageVersion;
	private final List<ArmrRule> rules = new ArrayList<>();

	public ArmrAppBuilder addAppName(ArmrString appName) {
		this.appName = appName;
		return this;
	}

	public ArmrAppBuilder addAppVersion(ArmrObject appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	public ArmrAppBuilder addRequiredLanguageVersion(ArmrVersion requiredLanguageVersion) {
		this.requiredLanguageVersion = requiredLanguageVersion;
		return this;
	}

	public ArmrAppBuilder addRules(ArmrRule... rules) {
		this.rules.addAll(Arrays.asList(rules));
		return this;
	}

	public ArmrString getAppName() {
		return appName;
	}

	public ArmrVersion getRequiredLanguageVersion() {
		return requiredLanguageVersion;
	}

	public ArmrApp createArmrObject() {
		return new ArmrAppImpl(appName, appVersion, requiredLanguageVersion, rules.toArray(new ArmrRule[0]));
	}
}
