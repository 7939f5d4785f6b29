package oceanic.log4j.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;

/**
 * Like {@link SyslogWriter}, over TCP: writes each string it is given to a TCP connection to the syslog host
 * {@code tcp:<host>[:<port>]} (port 514 if not given). The connection is opened on the first write and again
 * on the next write after a failure.
 */
public class TCPSyslogWriter extends Writer {

    static final String TCP_PREFIX = "tcp:";
    static final int SYSLOG_PORT = 514;

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    /**
     * @param syslogHost {@code tcp:<host>[:<port>]}, the host may be an IPv6 address in brackets
     */
    public TCPSyslogWriter(String syslogHost) {
        String hostPort = syslogHost.startsWith(TCP_PREFIX) ? syslogHost.substring(TCP_PREFIX.length()) : syslogHost;
        int colon = hostPort.lastIndexOf(':');
        if (colon > hostPort.lastIndexOf(']')) {
            this.host = stripBrackets(hostPort.substring(0, colon));
            this.port = Integer.parseInt(hostPort.substring(colon + 1));
        } else {
            this.host = stripBrackets(hostPort);
            this.port = SYSLOG_PORT;
        }
    }

    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    @Override
    public void write(char[] buf, int off, int len) throws IOException {
        write(new String(buf, off, len));
    }

    @Override
    public synchronized void write(String string) throws IOException {
        try {
            if (socket == null) {
                socket = new Socket(host, port);
                out = socket.getOutputStream();
            }
            out.write(string.getBytes());
            out.flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogLog.debug("could not close the syslog connection", e);
            }
            socket = null;
            out = null;
        }
    }
}
