/*
 * Parses a text setting by substring match: containing "all" sets every flag, otherwise "jsp",
 * "stream" and "writer" each set their own flag.
 */
package valvirel.core.servlet;

public class DisableOutputVerifiers {
    final boolean isJspDisabled;
    final boolean isStreamDisabled;
    final boolean isWriterDisabled;

    public DisableOutputVerifiers(String disableStr) {
        boolean isAllDisabled = disableStr.contains("all");
        isJspDisabled = isAllDisabled || disableStr.contains("jsp");
        isStreamDisabled = isAllDisabled || disableStr.contains("stream");
        isWriterDisabled = isAllDisabled || disableStr.contains("writer");
    }
}
