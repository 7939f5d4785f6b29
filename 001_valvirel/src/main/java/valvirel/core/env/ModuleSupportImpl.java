package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Opens packages to the agent's module with {@code Module.implAddOpens}, which the agent jar makes accessible by
 * opening java.lang to the core.
 */
public final class ModuleSupportImpl extends ModuleSupport {
    private final boolean trace;
    private final Module agentModule = ModuleSupportImpl.class.getModule();
    private Method implAddOpens;

    public ModuleSupportImpl(final boolean trace) {
        this.trace = trace;
    }

    @Override
    protected void openJrePackage(final String packageName) {
        for (final Module module : ModuleLayer.boot().modules()) {
            if (module.getPackages().contains(packageName)) {
                open(module, packageName);
                return;
            }
        }
        trace("package " + packageName + " is not in any JRE module");
    }

    @Override
    protected void openPackageOf(final Class<?> clazz) {
        Class<?> type = clazz;
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (!type.isPrimitive()) {
            open(type.getModule(), type.getPackageName());
        }
    }

    @Override
    protected void openToModule(final Instrumentation instrumentation, final Object module, final Object targetModule,
                                final String... packageNames) {
        final Map<String, Set<Module>> opens = new HashMap<>();
        for (final String packageName : packageNames) {
            opens.put(packageName, Collections.singleton((Module) targetModule));
        }
        instrumentation.redefineModule((Module) module, Collections.<Module>emptySet(),
                Collections.<String, Set<Module>>emptyMap(), opens,
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        trace("opened " + opens.keySet() + " of " + module + " to " + targetModule);
    }

    private void open(final Module module, final String packageName) {
        if (!module.isNamed() || module.isOpen(packageName, agentModule)) {
            return;
        }
        try {
            implAddOpens().invoke(module, packageName, agentModule);
            trace("opened " + module.getName() + "/" + packageName);
        } catch (final Exception e) {
            trace("cannot open " + module.getName() + "/" + packageName + ": " + e);
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
        }
    }

    private synchronized Method implAddOpens() throws NoSuchMethodException {
        if (implAddOpens == null) {
            final Method method = Module.class.getDeclaredMethod("implAddOpens", String.class, Module.class);
            method.setAccessible(true);
            implAddOpens = method;
        }
        return implAddOpens;
    }

    private void trace(final String message) {
        if (trace) {
            ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TRACE_MODULE_SUPPORT, message);
        }
    }
}
