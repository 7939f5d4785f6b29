/*
 * Maps each servlet API flavour to its package prefix and rejects objects whose classes come from
 * the other flavour. Each constant's throwExceptionOnMismatch passes itself and the opposite
 * prefix to the shared static check. That check walks each non-null object's superclass chain up
 * to Object, plus the interfaces its own class declares, and tests each class name with the
 * private overload.
 */
package valvirel.core.env;

import valvirel.core.Messages;

public enum ServletApiVersion {
	JAVAX_SERVLET_4("javax") {
		@Override
		public void throwExceptionOnMismatch(Object... arrayWithValuesToCheck) {
			throwExceptionOnMismatch(this, "jakarta", arrayWithValuesToCheck);
		}
	},
	JAKARTA_SERVLET_5("jakarta") {
		@Override
		public void throwExceptionOnMismatch(Object... objects) {
			throwExceptionOnMismatch(this, "javax", objects);
		}
	};

	public final String namespacePrefix;

	public static ServletApiVersion fromIdentifier(String identifier) {
		// Only a case-insensitive match of jakarta selects JAKARTA_SERVLET_5; anything else,
		// including null, falls back to JAVAX_SERVLET_4.
		return JAKARTA_SERVLET_5.namespacePrefix.equalsIgnoreCase(identifier) ? JAKARTA_SERVLET_5 : JAVAX_SERVLET_4;
	}

	ServletApiVersion(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public abstract void throwExceptionOnMismatch(Object... arrayWithValuesToCheck);

	/**
	 * Checks that given objects (and their type hierarchy) are not configured with the wrong servlet version based on its namespace prefix
	 */
	static void throwExceptionOnMismatch(ServletApiVersion servletApiVersion, String illegalNamespacePrefix, Object... objects) {
		for (var object : objects) {
			if (object != null) {
				var testClass = object.getClass();

				var superClass = testClass.getSuperclass();
				while (superClass != Object.class) {
					throwExceptionOnMismatch(servletApiVersion, illegalNamespacePrefix, superClass);
					superClass = superClass.getSuperclass();
				}

				for (var interfaze : testClass.getInterfaces()) {
					throwExceptionOnMismatch(servletApiVersion, illegalNamespacePrefix, interfaze);
				}
			}
		}
	}

	private static void throwExceptionOnMismatch(ServletApiVersion expecedVersion, String illegalNamespacePrefix, Class<?> testClass) {
		// This is a plain string prefix test, so for JAVAX_SERVLET_4 a superclass whose name
		// starts with jakarta makes the check throw.
		if (testClass.getName().startsWith(illegalNamespacePrefix)) {
			throw new IllegalStateException(Messages.servletApiMisconfiguration(expecedVersion.namespacePrefix, testClass.getName()));
		}
	}
}
