/*
 * Returns the Implementation-Version manifest attribute of the JAR this class was loaded from,
 * located through the URL of its own .class resource. It returns an empty string when that URL is
 * not a jar:file: URL.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarManifestHelper {

	private static final String JAR_FILE_URL_PREFIX = "jar:file:";
	private static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION = "Implementation-Version";

	public static String getImplementationVersion() throws IOException {
		Class<?> cls = JarManifestHelper.class;

		String className = '/' + cls.getName().replace('.', '/') + ".class";
		String classPath = cls.getResource(className).toString();

		if (!classPath.startsWith(JAR_FILE_URL_PREFIX)) {
			// Class not from JAR
			return "";
		}

		int startIndex = JAR_FILE_URL_PREFIX.length();
		// In jar:file:/x/a.jar!/valvirel/core/env/JarManifestHelper.class, the text between the
		// prefix and the last '!' is /x/a.jar. Rebuilding a file URI from it lets File decode
		// escapes such as %20.
		int endIndex = classPath.lastIndexOf('!');
		String jarPath = classPath.substring(startIndex, endIndex);

		return getManifest(new File(URI.create("file:" + jarPath))).getMainAttributes().getValue(MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION);
	}

	private static Manifest getManifest(File jarFile) throws IOException {
		JarFile jar = null;
		try {
			jar = new JarFile(jarFile);
			return jar.getManifest();
		} finally {
			if (jar != null) {
				jar.close();
			}
		}
	}
}
