package valvirel.core.trampolines.impl;

import valvirel.core.trampolines.BootstrapTrampoline;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * Loads the trampolines from the boot class path, where the agent put them, whatever loader is asked; any other
 * class from the loader asked.
 */
public final class LoadClassTrampolineImpl extends LoadClassTrampoline {
    private static final String TRAMPOLINES_PACKAGE = BootstrapTrampoline.class.getPackage().getName() + '.';

    @Override
    protected Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException {
        if (name != null && name.startsWith(TRAMPOLINES_PACKAGE) && name.indexOf('.', TRAMPOLINES_PACKAGE.length()) < 0) {
            return Class.forName(name, false, null);
        }
        return loader.loadClass(name);
    }
}
