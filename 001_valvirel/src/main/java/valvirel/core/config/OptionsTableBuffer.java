package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.ConsoleLogging;

/**
 * Buffer for loading the expected options table messages.
 */
public class OptionsTableBuffer {

    /**
     * Name is left-aligned in 41 characters and value in 17; details are not padded. Longer text
     * is not cut, it pushes later columns right. %n ends each line with the platform line
     * separator.
     */
    private static final String OPTION_TABLE_FORMAT_STRING = "  %-41s = %-17s %s %n";

    /** Formatted lines of the options table */
    private final ArrayList<String> lines = new ArrayList<>();
    
    /** Name of the Component */
    private final String tableName;

    public OptionsTableBuffer(final String tableName) {
        this.tableName = tableName;
    }
    
    /**
     * Adds an OptionsTable line from the parameters
     * @param name  option name
     * @param value  option value
     * @param details value of the third column
     */
    public void addOptionTableInfo(
            final String name
            , final String value
            , final String details
    ) {
        // A new Formatter per call writes into its own buffer, so toString() returns only this
        // line.
        final Formatter formatter = new Formatter();
        formatter.format(OPTION_TABLE_FORMAT_STRING, name, value, details);
        lines.add(formatter.toString());
    }

    /**
     * Logs the table title followed by all buffered lines
     */
    public void logInfo() {
        final ConsoleLogging console = ConsoleLogger.getInstance();
        // The title always comes first, then the lines in the order they were added.
        console.info(Messages.optionsTableFullTitle(tableName));
        for(String line: lines) {
            console.info(line);
        }
    }

}
