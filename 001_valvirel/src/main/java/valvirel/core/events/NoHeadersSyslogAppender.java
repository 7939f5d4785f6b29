package valvirel.core.events;

import java.io.IOException;
import java.io.Writer;

import oceanic.log4j.SimpleLayoutNoLevel;
import oceanic.log4j.helpers.QuietWriter;
import oceanic.log4j.helpers.SyslogWriter;
import oceanic.log4j.helpers.TCPSyslogWriter;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * An implementation of {@code SyslogAppender} that writes no header of its
 * own. Any header must be set on individual logging events.
 *
 * <p>
 * While appending, this appender writes individual syslog packets to the
 * configured destination.
 *
 * <p>
 * A {@code MAX_MESSAGE_SIZE} of 1024 bytes is honored when operating
 * against {@code udp}. Any packet larger than <code>MAX_MESSAGE_SIZE</code>
 * is split into multiple packets.
 *
 * <p>
 * The special value of {@code tcp:<host>:<port>} instructs this appender to
 * connect using TCP where the default is UDP.
 *
 */

class NoHeadersSyslogAppender extends SyslogAppender {

    private final QuietWriter qw;
    private final boolean isUDP;

    private static final int MAX_MESSAGE_SIZE = 1024;

    /**
     * A host starting with "tcp:" selects the TCP writer; any other value uses UDP, and only UDP
     * output is split into packets of at most MAX_MESSAGE_SIZE bytes.
     */
    NoHeadersSyslogAppender(String syslogHost) {
        Writer writer;
        if (syslogHost.startsWith("tcp:")) {
            writer = new TCPSyslogWriter(syslogHost);
            isUDP = false;
        } else {
            writer = new SyslogWriter(syslogHost);
            isUDP = true;
        }
        // The writer is built before setSyslogHost runs, so it uses whatever errorHandler the
        // appender holds at construction time.
        this.qw = new QuietWriter(writer, errorHandler);
        setSyslogHost(syslogHost);
    }

    /**
     * {@inheritDoc} Release any resources allocated within the writer such as a
     * socket.
     */
    @Override
    public void close() {
        // Closing twice is harmless: the second call returns before touching the writer.
        if (closed) return;

        closed = true;

        try {
            qw.close();
        } catch (IOException e) {
            BuiltInSelfTest.LOGGING.failIfEnabled(e, "unable to close Syslog appender writer");
        }

    }

    /** {@inheritDoc} Transmit {@code event} to the syslog recipient. */
    @Override
    public void append(LoggingEvent event) {
        // Events that arrive after close are dropped without any notice.
        if (closed) return;

        String header = event.getProperty(SimpleLayoutNoLevel.SYSLOG_HEADER);
        String msg = String.valueOf(event.getMessage());

        if (isUDP) {
            // respect max message size
            splitPacket(header, msg);
        } else {
            // no max message size for tcp
            qw.write(header + msg + "\n");
        }

    }

    private void splitPacket(String header, String message) {

        // Sizes are counted in encoded bytes in the platform default charset, not in chars,
        // because the limit applies to the packet.
        int headerSize = header.getBytes().length;
        int messageSize = message.getBytes().length;

        if (headerSize + messageSize <= MAX_MESSAGE_SIZE) {
            qw.write(header + message + "\n");
        } else {
            // Four bytes are held back, three for the "..." marker and one for the newline. For
            // example, a 24-byte header leaves 1024 - 24 - 4 = 996 bytes for each piece.
            int msgSize = MAX_MESSAGE_SIZE - headerSize - 4;
            // Start from the char count and shrink until the encoded prefix fits. Multi-byte chars
            // can push the byte length past the char count.
            int cut = Math.min(msgSize, message.length());
            while (cut > 1 && message.substring(0, cut).getBytes().length > msgSize) cut--;

            splitPacket(header, message.substring(0, cut) + "...");
            // The remainder recurses and may split again, so one long message becomes a chain of
            // packets, each repeating the header and marked with "...".
            splitPacket(header, "..." + message.substring(cut));
        }

    }

}
