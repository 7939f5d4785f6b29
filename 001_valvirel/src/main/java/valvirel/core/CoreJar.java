package valvirel.core;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The core's own jar file (core.jar in the agent home).
 */
public final class CoreJar {
    private static File jarFile;

    private CoreJar() {
    }

    /**
     * @return the jar file this class was loaded from
     * @throws IllegalStateException if this class was not loaded from a jar file
     */
    public static synchronized File getJarFile() {
        if (jarFile == null) {
            jarFile = findJarFile();
        }
        return jarFile;
    }

    private static File findJarFile() {
        final String resource = CoreJar.class.getName().replace('.', '/') + ".class";
        final URL url = CoreJar.class.getClassLoader() == null
                ? ClassLoader.getSystemResource(resource)
                : CoreJar.class.getClassLoader().getResource(resource);
        if (url == null || !"jar".equals(url.getProtocol())) {
            throw new IllegalStateException("The core was not loaded from a jar file: " + url);
        }
        try {
            final JarURLConnection connection = (JarURLConnection) url.openConnection();
            return new File(connection.getJarFileURL().toURI());
        } catch (final java.io.IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot locate the core jar file from " + url, e);
        }
    }
}
