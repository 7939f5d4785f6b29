package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;

/**
 * Lets the classes of the JDK's modules link against the trampolines, once: the recompiler injects calls to the
 * trampolines into JDK classes, and a class of a named module only links against classes of the modules its module
 * reads. The trampolines are in the unnamed module of the boot class loader, which the JDK's modules do not read;
 * every module of the boot layer is made to read it through {@link Instrumentation#redefineModule}.
 */
public final class JdkModuleClassTransformer {

    private static boolean transformed;

    private JdkModuleClassTransformer() {
    }

    public static synchronized void transformOnce(final Instrumentation instrumentation) {
        if (transformed) {
            return;
        }
        transformed = true;

        final Module trampolines;
        try {
            trampolines = Class.forName(TrampolineLoader.BOOTSTRAP_TRAMPOLINE_CLASS_NAME, false, null).getModule();
        } catch (ClassNotFoundException e) {
            throw new InternalError("Bootstrap trampoline not found");
        }
        for (final Module module : ModuleLayer.boot().modules()) {
            if (!module.canRead(trampolines)) {
                instrumentation.redefineModule(module, Collections.singleton(trampolines),
                        Collections.emptyMap(), Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
            }
        }
    }
}
