package oceanic.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oceanic.Messages;

public final class ManifestUtils {
    private ManifestUtils() {
    }

    /** The main attributes of the jar's manifest, by attribute name. */
    public static Map<String, String> getManifest(File jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                throw new IOException("no manifest in " + jar);
            }
            Map<String, String> attributes = new HashMap<>();
            for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                attributes.put(((Attributes.Name) entry.getKey()).toString(), (String) entry.getValue());
            }
            return attributes;
        } catch (IOException e) {
            throw new IOException(Messages.unableToReadManifest(jar), e);
        }
    }
}
