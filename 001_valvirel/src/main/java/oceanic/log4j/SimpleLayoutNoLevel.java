package oceanic.log4j;

import oceanic.log4j.spi.LoggingEvent;

/**
 * Like {@link SimpleLayout} without the level: writes the event's syslog header (the event property
 * {@link #SYSLOG_HEADER}, if set) followed by its message, one event a line.
 */
public class SimpleLayoutNoLevel extends Layout {

    /** Name of the event property holding the syslog header written before the message. */
    public static final String SYSLOG_HEADER = "syslogHeader";

    @Override
    public String format(LoggingEvent event) {
        String header = event.getProperty(SYSLOG_HEADER);
        StringBuilder line = new StringBuilder();
        if (header != null) {
            line.append(header);
        }
        return line.append(event.getRenderedMessage()).append(LINE_SEP).toString();
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {
    }
}
