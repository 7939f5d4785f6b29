package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Loads the core's own classes ahead of the application, while the recompiler is still locked: a class of the
 * agent loaded later, from inside a hook, could recurse into the agent or meet a class circularity.
 */
final class DependencyLoader {
    private static final String CLASS_SUFFIX = ".class";

    private DependencyLoader() {
    }

    /** Loads, without initializing them, the classes of the jar whose entries start with the prefix. */
    static void loadRecursive(File jarFile, String prefix) throws IOException {
        final ClassLoader loader = DependencyLoader.class.getClassLoader();
        try (JarFile jar = new JarFile(jarFile)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                final String name = entries.nextElement().getName();
                if (name.startsWith(prefix) && name.endsWith(CLASS_SUFFIX)) {
                    load(loader, name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
                }
            }
        }
    }

    private static void load(ClassLoader loader, String className) {
        try {
            Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            // classes of optional dependencies (servlet, Spring, ...) load when the application has them
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
        }
    }
}
