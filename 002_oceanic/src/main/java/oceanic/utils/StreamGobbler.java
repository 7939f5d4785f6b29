package oceanic.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oceanic.configuration.Configuration;

/**
 * Drains a child process stream so the child never blocks on a full pipe; lines are echoed with a prefix when asked.
 */
public class StreamGobbler extends Thread {
    private final InputStream stream;
    private final String prefix;
    private final boolean print;

    public StreamGobbler(InputStream stream, String prefix, boolean print) {
        super("StreamGobbler " + prefix.trim());
        this.stream = stream;
        this.prefix = prefix;
        this.print = print;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (print) {
                    Configuration.getSystemOut().println(prefix + line);
                }
            }
        } catch (IOException ignored) {
            // the process ended
        }
    }
}
