package oceanic.iast.events;

import java.io.IOException;
import java.io.Writer;

/**
 * getEventCount is what the uploader passes to removeEvents after the server accepts the batch.
 */
public interface EventBatch {

    /**
     * Writes events included in the batch to the specified writer
     * @param w Target writer to write events to
     */
    void writeTo(Writer w) throws IOException;

    /**
     * @return Number of events included in the batch
     */
    int getEventCount();
}
