/*
 * Handles system package definition for one internal package: when the slash-form trampolines path
 * is requested with no impl, it builds a java.lang.Package through a constructor accessor and
 * returns it in a ReturnAction.
 */
package valvirel.core.java.lang;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JavaLangTrampoline;
import valvirel.core.utils.ConstructorAccess;

public final class JavaLangTrampolineImpl extends JavaLangTrampoline {

	private final static String TRAMPOLINES_PACKAGE = "valvirel/core/trampolines/";

	private final static ConstructorAccess<Package> newPackage = new ConstructorAccess<Package>(
			"java/lang/Package.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/lang/ClassLoader;)V"
	);
	
	@Override
	protected Object defineSystemPackageImpl(final String name, final String impl) {
		// The name is compared in slash form, but the Package is created with the dotted form.
		if (impl == null && TRAMPOLINES_PACKAGE.equals(name)) {
			// If the nine-argument Package constructor named by the descriptor is not available,
			// RETURN_NULL is used instead of a Package.
			if (newPackage.isSupported()) {
				final Package pack = newPackage.newInstance("valvirel.core.trampolines", null, null, null, null, null, null, null,
						null);
				return new ReturnAction(pack);
			}
			return ReturnAction.RETURN_NULL;
		}
		// Any other name, or a non-null impl, yields Action.NOP.
		return Action.NOP;
	}
}
