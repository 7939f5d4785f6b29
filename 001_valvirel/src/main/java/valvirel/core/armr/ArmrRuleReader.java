/*
 * Static helpers that read rules and their actions from the ARMR API and convert ARMR lists,
 * booleans and integers into plain Java values. Rule reading gathers the rules of every app into
 * one list. Action queries classify a rule by its action type (allow, detect, protect), its
 * logging flag and its stack-trace setting. Taint-source conversion maps ARMR input kinds onto
 * TaintSource values, and the size and integer checks all compare against one shared ARMR zero.
 */
package valvirel.core.armr;

import static renlera.api.ArmrBoolean.TRUE;
import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.tainting.TaintSource;

public final class ArmrRuleReader {
	/**
	 * The stack-trace value that marks a full stack trace, compared case-insensitively.
	 */
	public static final String ACTION_STACKTRACE_FULL = "full";

	/**
	 * Built once and reused by every comparison against zero below.
	 */
	private static final ArmrInteger ZERO_ARMR_INTEGER = newArmrInteger(0);


	/**
	 * Rules are appended app by app, so the result keeps the apps' order and then each app's rule
	 * order. Duplicates are not removed.
	 */
	public static List<ArmrRule> readAllRules(Iterable<ArmrApp> apps) {
		List<ArmrRule> allRules = new ArrayList<>();
		for(ArmrApp app : apps) {
			ArmrRuleIterator ruleIterator = app.getRuleIterator();
			// hasNext returns an ARMR boolean, which is compared by identity with the TRUE
			// constant instead of being converted.
			for (; ruleIterator.hasNext() == TRUE;) {
				allRules.add(ruleIterator.next());
			}
		}
		return allRules;
	}

	public static boolean shouldLog(ArmrActionableRule rule){
		return toJavaBoolean(rule.getAction().shouldLog());
	}

	public static boolean isStacktraceFull(ArmrActionableRule rule) {
		// The stack-trace value is read only when the action reports having one; otherwise the
		// result is false.
		if (!toJavaBoolean(rule.getAction().hasStacktrace())) {
			return false;
		}
		return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
	}

	/**
	 * Null input yields an empty array. Elements are converted with String.valueOf, so a null
	 * element becomes "null".
	 */
	public static String[] toStringArray(ArmrList armrList) {
		if(armrList == null) {
			return new String[0];
		}

		String[] array = new String[toJavaInt(armrList.size())];

		ArmrObjectIterator objectIterator = armrList.getObjectIterator();
		// The loop is bounded by the reported size rather than by hasNext, so it relies on the
		// iterator yielding exactly that many elements.
		for(int i=0; i<array.length; i++) {
			array[i] = String.valueOf(objectIterator.next());
		}
		return array;
	}


	public static ArmrActionType getArmrActionType(ArmrActionableRule rule){
		return rule.getAction().getActionType();
	}

	public static boolean isProtect(ArmrActionableRule rule) {
		return isProtect(rule.getAction().getActionType());
	}

	public static boolean isAllowedOrDetect(ArmrActionableRule rule) {
		return isAllowedOrDetect(getArmrActionType(rule));
	}

	public static boolean isAllowedOrDetect(ArmrActionType armrActionType) {
		return ArmrActionType.ALLOW.equals(armrActionType) || ArmrActionType.DETECT.equals(armrActionType);
	}

	public static boolean isAllowed(ArmrActionableRule rule) {
		return isAllowed(getArmrActionType(rule));
	}

	private static boolean isAllowed(ArmrActionType armrActionType) {
		return ArmrActionType.ALLOW.equals(armrActionType);
	}

	public static boolean isProtect(ArmrActionType armrActionType) {
		return ArmrActionType.PROTECT.equals(armrActionType);
	}

	/**
	 * HTTP expands to both the servlet and cookie sources, and deserialization to both the Java
	 * and XML sources, so two inputs can yield four values. The EnumSet absorbs repeated inputs.
	 * Any other input throws IllegalArgumentException.
	 */
	private static EnumSet<TaintSource> createTaintSourcesOrEmpty(ArmrList sources) {
		EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
		ArmrObjectIterator objectIterator = sources.getObjectIterator();

		while (toJavaBoolean(objectIterator.hasNext())) {
			ArmrObject source = objectIterator.next();

			// Inputs are matched by identity against the ArmrInput constants.
			if (ArmrInput.HTTP == source) {
				taintSources.add(TaintSource.HTTP_SERVLET);
				taintSources.add(TaintSource.HTTP_COOKIE);
			} else if (ArmrInput.DATABASE == source) {
				taintSources.add(TaintSource.DATABASE);
			} else if (ArmrInput.DESERIALIZATION == source) {
				taintSources.add(TaintSource.JAVA_DESERIALIZATION);
				taintSources.add(TaintSource.XML_DESERIALIZATION);
			} else {
				throw new IllegalArgumentException("unsupported taint source \"" + source+'"');
			}
		}

		return taintSources;
	}

	/**
	 * Uses the same mapping but rejects a list that produces no sources, so callers get at least
	 * one TaintSource or an exception.
	 */
	public static EnumSet<TaintSource> createTaintSources(ArmrList sources) {
		EnumSet<TaintSource> taintSources = createTaintSourcesOrEmpty(sources);
		if (taintSources.isEmpty()) {
			throw new IllegalArgumentException("at least one taint source must be specified");
		}
		return taintSources;
	}

	/**
	 * Built as greater-than-zero or equal-to-zero because only isGreaterThan and equals are used
	 * on ARMR integers here.
	 */
	public static boolean armrListSizeGreaterThanOrEqualToZero(ArmrList armrList) {
		return toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER)) || armrList.size().equals(ZERO_ARMR_INTEGER);
	}

	public static boolean armrListSizeGreaterThanZero(ArmrList armrList) {
		return toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER));
	}

	public static boolean armrListSizeIsZero(ArmrList armrList) {
		return armrList.size().equals(ZERO_ARMR_INTEGER);
	}

	public static boolean armrIntegerGreaterThanOrEqualToZero(ArmrInteger armrInteger) {
		return toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER)) || armrInteger.equals(ZERO_ARMR_INTEGER);
	}

	public static boolean armrIntegerGreaterThanZero(ArmrInteger armrInteger) {
		return toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER));
	}
}
