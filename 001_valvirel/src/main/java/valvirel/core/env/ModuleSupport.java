package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * Opens packages of named modules (the JRE's) to the agent, which needs deep reflection on them.
 * Modules are passed around as Object, as the agent jar does.
 */
public abstract class ModuleSupport {
    private static ModuleSupport instance = new ModuleSupportImpl(false);

    public static void install(final ModuleSupport support) {
        instance = support;
    }

    /**
     * Opens the named packages of the JRE's modules to the agent.
     */
    public static void addOpensForJRE(final String... packageNames) {
        for (final String packageName : packageNames) {
            instance.openJrePackage(packageName);
        }
    }

    /**
     * Opens the package of the class to the agent.
     */
    public static void addOpensForClass(final Class<?> clazz) {
        instance.openPackageOf(clazz);
    }

    /**
     * Opens packages of a module to another module through the Instrumentation API.
     */
    public static void addOpensToModule(final Instrumentation instrumentation, final Object module,
                                        final Object targetModule, final String... packageNames) {
        instance.openToModule(instrumentation, module, targetModule, packageNames);
    }

    /**
     * @return the module of the boot layer with that name, or null
     */
    public static Object getModule(final String name) {
        return ModuleLayer.boot().findModule(name).orElse(null);
    }

    public static Object getModuleForClass(final Class<?> clazz) {
        return clazz.getModule();
    }

    protected abstract void openJrePackage(String packageName);

    protected abstract void openPackageOf(Class<?> clazz);

    protected abstract void openToModule(Instrumentation instrumentation, Object module, Object targetModule,
                                         String... packageNames);
}
