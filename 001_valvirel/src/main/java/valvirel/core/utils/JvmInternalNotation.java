/*
 * Checks that a member symbol is written as an owner, one dot, then a non-empty member part; a
 * method symbol also needs a '(' followed later by a ')'.
 */
package valvirel.core.utils;

public final class JvmInternalNotation {

	public static void validateFieldSymbol(String symbol) {
		if (!isInternalNotation(symbol)){
			throw new IllegalArgumentException("Symbol is not a field in the JVM internal notation: " + symbol);
		}
	}

	public static void validateMethodSymbol(String symbol) {
		if (!isInternalNotation(symbol) || !containsBrackets(symbol)){
			throw new IllegalArgumentException("Symbol is not a method in the JVM internal notation: " + symbol);
		}
	}

	/**
	 * For example "a/B.f()V" passes, while "a.b.C" (two dots) and "a/B." (trailing dot) fail.
	 */
	static boolean isInternalNotation(String qualifiedName) {
		int firstDotIndex = qualifiedName.indexOf('.');
		if (firstDotIndex == -1){
			return false;
		}
		// must have only 1 dot
		return -1 == qualifiedName.indexOf('.', firstDotIndex + 1) &&
				// must have a valid method or field name after the dot
				!qualifiedName.endsWith(".");
	}

	private static boolean containsBrackets(String memberName) {
		int openParen = memberName.indexOf('(');
		if (openParen == -1) {
			return false;
		}
		return openParen < memberName.indexOf(')', openParen + 1);
	}
}
