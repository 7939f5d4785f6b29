package renlera.api.core;

import renlera.api.ArmrBoolean;

import java.util.NoSuchElementException;

public final class ArmrRuleIterator {

	private final ArmrRule[] rules;
	private int next;

	public ArmrRuleIterator(ArmrRule[] rules) {
		this.rules = rules;
	}

	public ArmrBoolean hasNext() {
		return ArmrBoolean.valueOf(next < rules.length);
	}

	public ArmrRule next() {
		if (next >= rules.length) throw new NoSuchElementException();
		return rules[next++];
	}
}
