package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Verifies symbol descriptors and extracts names from them. Checks run when either the
 * {@link BuiltInSelfTest#REFLECTION} self-test or the given self-test is enabled.
 */
public final class DescriptorVerifier
{
	static boolean isTestingEnabled(BuiltInSelfTest bistType)
	{
		return BuiltInSelfTest.REFLECTION.isEnabled() || bistType.isEnabled();
	}

	/**
	 * Checks that every object type in the method descriptor of the symbol is well formed.
	 */
	public static void testMethodDescriptor(BuiltInSelfTest bistType, String symbol)
	{
		if(!isTestingEnabled(bistType)) return;
		try {
			String desc= getMethodDescriptor(symbol);
			// Example: "pkg/Example.<init>(Ljava/lang/String;)V" yields "(Ljava/lang/String;)V";
			// each argument type and the return type are checked.
			for(Type type : Type.getArgumentTypes(desc))
				testType(bistType, symbol, type);
			testType(bistType, symbol, Type.getReturnType(desc));
		} catch(Throwable failed) {
			bistType.fail(failed, "invalid descriptor '" + symbol + "'");
		}
	}

	/**
	 * Checks that class and field names can be extracted from the symbol.
	 */
	public static void testFieldDescriptor(BuiltInSelfTest bistType, String symbol)
	{
		if(!isTestingEnabled(bistType)) return;
		try {
			// The results are discarded; only the exceptions matter.
			getClassName(symbol);
			getFieldName(symbol);
		} catch(Throwable failed) {
			bistType.fail(failed, "invalid descriptor '" + symbol + "'");
		}
	}

	/**
	 * Extracts the field name: everything after the first dot.
	 */
	static String getFieldName(String symbol)
	{
		// Example: "pkg/Example.count" gives "count".
		return substring(symbol, dotIndex(symbol) + 1, symbol.length());
	}

	/**
	 * Extracts the method name: between the first dot and the opening parenthesis.
	 */
	static String getMethodName(String symbol)
	{
		// Example: "pkg/Example.<init>(I)V" gives "<init>".
		return substring(symbol, dotIndex(symbol) + 1, descIndex(symbol));
	}

	/**
	 * Extracts the method descriptor, starting at the opening parenthesis.
	 */
	static String getMethodDescriptor(String symbol)
	{
		return substring(symbol, descIndex(symbol), symbol.length());
	}

	/**
	 * Extracts the class name in dot notation: everything before the first dot.
	 */
	static String getClassName(String symbol)
	{
		// The class part must use slashes, since the first dot ends it; e.g. "pkg/Example" becomes
		// "pkg.Example".
		return substring(symbol, 0, dotIndex(symbol)).replace('/', '.');
	}

	private static void testType(BuiltInSelfTest bistType, String descriptor, Type type)
	{
		while(type.getSort()==Type.ARRAY) type= type.getElementType();
		if(type.getSort()!=Type.OBJECT) return;
		String className= type.getDescriptor();
		if(className.startsWith("L")==false || className.endsWith(";")==false)
			bistType.fail("invalid descriptor '" + descriptor + "'");
	}

	/**
	 * Returns the index of the first dot in the symbol.
	 */
	private static int dotIndex(String symbol)
	{
		int dot=symbol.indexOf('.');
		// dot>0 also rejects a symbol that starts with a dot, which would leave the class name
		// empty.
		if(dot>0) return dot;
		else throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
	}

	/**
	 * Returns the index of the opening parenthesis in the symbol.
	 */
	private static int descIndex(String symbol)
	{
		int desc=symbol.indexOf('(');
		if(desc>0) return desc;
		else throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
	}

	/**
	 * Substring that reports out-of-bounds indexes through the REFLECTION self-test.
	 */
	static String substring(String from, int starti, int endi)
	{
		try {
			return from.substring(starti, endi);
		} catch(StringIndexOutOfBoundsException badIndexes) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(from);
		}
	}
}
