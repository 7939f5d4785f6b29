/*
 * Writes each event message as one line followed by a newline, ignoring the header and extension
 * arrays; start and end write nothing.
 */
package oceanic.iast.events;

import java.io.IOException;
import java.io.Writer;

public final class CefEventFormatter implements MessageFormatter {
    
    @Override
    public void start(Writer w) throws IOException {
    }

    @Override
    public void format(String message, String[] headers, String[][] fields, Writer w) throws IOException {

        w.write(message);
        w.write('\n');
    }

    @Override
    public void end(Writer w) throws IOException {
    }
}
