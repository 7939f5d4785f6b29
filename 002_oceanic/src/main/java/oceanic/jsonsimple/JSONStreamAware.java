package oceanic.jsonsimple;

import java.io.IOException;
import java.io.Writer;

/**
 * Implemented by JSON structures that can write themselves as JSON text to a writer.
 */
public interface JSONStreamAware {
	
	/**
	 * JSONStreamAware: writing JSON structures to Java IO Streams.
	 * 
	 * @param writer
	 * @throws IOException
	 */
	void writeJSONString(Writer writer) throws IOException;
	
}
