package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

public enum ArmrPatternMatcher implements ArmrObject {
	ALPHANUMERIC,
	INTEGER,
	INTEGER_POSITIVE,
	INTEGER_UNSIGNED,
	HTML_ATTRIBUTE_UNQUOTED,
	HTML_TEXT,
	HTML_NO_SINGLE_QUOTES,
	HTML_NO_DOUBLE_QUOTES,
	SQL_NO_SINGLE_QUOTES,
	SQL_NO_DOUBLE_QUOTES;

	public ArmrConstant getName() {
		return new ArmrConstant(toString());
	}

	/** @return the matcher of that name, or null */
	public static ArmrPatternMatcher fromName(String name) {
		for (ArmrPatternMatcher matcher : values()) {
			if (matcher.toString().equals(name)) return matcher;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase().replace('_', '-');
	}
}
