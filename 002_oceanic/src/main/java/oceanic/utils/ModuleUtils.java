package oceanic.utils;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Module system access through plain {@code Object}s, so callers stay free of {@code java.lang.Module}.
 */
public final class ModuleUtils {
    public static final boolean HAS_MODULE_SYSTEM = hasModuleSystem();

    private ModuleUtils() {
    }

    private static boolean hasModuleSystem() {
        try {
            Class.forName("java.lang.Module");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Object getModuleForClass(Class<?> clazz) {
        return clazz.getModule();
    }

    /** The named module of the boot layer. */
    public static Object getModule(String name) {
        return ModuleLayer.boot().findModule(name)
            .orElseThrow(() -> new IllegalStateException("Module " + name + " not found"));
    }

    /** Opens the packages of {@code module} to {@code toModule}. */
    public static void addOpensToModule(Instrumentation inst, Object module, Object toModule, String... packages) {
        Set<Module> target = Collections.singleton((Module) toModule);
        Map<String, Set<Module>> opens = new HashMap<>();
        for (String pkg : packages) {
            opens.put(pkg, target);
        }
        inst.redefineModule((Module) module, Collections.emptySet(), Collections.emptyMap(), opens,
            Collections.emptySet(), Collections.emptyMap());
    }
}
