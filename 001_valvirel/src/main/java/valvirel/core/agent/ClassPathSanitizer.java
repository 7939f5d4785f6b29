package valvirel.core.agent;

import java.io.File;

/**
 * Hides the agent's jars from the class path the application sees (option HideAgentClassPath): the class path
 * properties lose the entries of the agent home, and URL class loaders leave them out of their URLs
 * ({@link GetURLsTrampolineImpl}).
 */
final class ClassPathSanitizer {
    private static final String[] CLASS_PATH_PROPERTIES = {"java.class.path", "jdk.boot.class.path.append"};

    private final boolean enabled;

    ClassPathSanitizer(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    void stripAgentFromClassPaths(File agentHome) {
        if (!enabled) {
            return;
        }
        final File home = agentHome.getAbsoluteFile();
        for (String property : CLASS_PATH_PROPERTIES) {
            final String classPath = System.getProperty(property);
            if (classPath != null) {
                System.setProperty(property, strip(classPath, home));
            }
        }
    }

    private static String strip(String classPath, File home) {
        final StringBuilder kept = new StringBuilder(classPath.length());
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!home.equals(new File(entry).getAbsoluteFile().getParentFile())) {
                kept.append(kept.length() == 0 ? "" : File.pathSeparator).append(entry);
            }
        }
        return kept.toString();
    }
}
