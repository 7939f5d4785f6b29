/*
 * Loads a resource, and when the given class loader is null, searches through the system class
 * loader instead.
 */
package valvirel.core.env;

import java.io.InputStream;

public class ClassLoaderSupport {

    public static InputStream getResourceAsStream(ClassLoader classLoader, String resource) {
        return classLoader == null ?
                ClassLoader.getSystemResourceAsStream(resource) :
                classLoader.getResourceAsStream(resource);
    }
}
