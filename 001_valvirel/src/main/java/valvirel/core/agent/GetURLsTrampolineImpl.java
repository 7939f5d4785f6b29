package valvirel.core.agent;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.trampolines.GetURLsTrampoline;

/**
 * Leaves the jars of the agent home out of the URLs that a URL class loader reports, when the class path sanitizer
 * hides the agent's class path (option HideAgentClassPath).
 */
final class GetURLsTrampolineImpl extends GetURLsTrampoline {
    private final File agentHome;
    private final ClassPathSanitizer classPathSanitizer;

    GetURLsTrampolineImpl(File agentHome, ClassPathSanitizer classPathSanitizer) {
        this.agentHome = agentHome.getAbsoluteFile();
        this.classPathSanitizer = classPathSanitizer;
    }

    @Override
    protected URL[] getURLsImpl(URLClassLoader loader, URL[] urls) {
        if (urls == null || !classPathSanitizer.isEnabled()) {
            return urls;
        }
        final List<URL> kept = new ArrayList<>(urls.length);
        for (URL url : urls) {
            if (!isInAgentHome(url)) {
                kept.add(url);
            }
        }
        return kept.size() == urls.length ? urls : kept.toArray(new URL[0]);
    }

    private boolean isInAgentHome(URL url) {
        if (!"file".equals(url.getProtocol())) {
            return false;
        }
        try {
            return agentHome.equals(new File(url.toURI()).getAbsoluteFile().getParentFile());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }
}
