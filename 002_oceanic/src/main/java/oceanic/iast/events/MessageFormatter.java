package oceanic.iast.events;

import java.io.IOException;
import java.io.Writer;

public interface MessageFormatter {
    
    /**
     * Should be called once, in the beginning
     */
    void start(Writer w) throws IOException;
    
    /**
     * Called once per event, between start and end, on the same writer.
     */
    void format(String message, String[] headerFields, String[][] extensions, Writer w) throws IOException;
    
    /**
     * Should be called once at the end
     */
    void end(Writer w) throws IOException;
}
