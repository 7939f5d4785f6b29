package valvirel.core.events.cef;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import valvirel.core.events.ConcurrentDateFormat;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.RemoteEventLogger;

/**
 * Default implementation for {@link CefEventService}.
 * This class is responsible for formatting and forwarding CEF events, local and/or remote.
 * 
 * 
 */
public final class DefaultCefEventService implements CefEventService
{
    /**
     * Remote peer receiving the CEF messages.
     */
    private final RemoteEventLogger remotePeer;

    private final FileSystemLogger fileSystemLogger;
    private final String processId;

    /**
     * static string denoting the device vendor.
     */
    private static final String DEVICE_VENDOR = "ARMR";

    /**
     * syslog message facility part of the priority ('user' facility).
     */
    private static final int SYSLOG_FACILITY_PART = 8;

    /**
     * date format for syslog headers
     */
    private static final ConcurrentDateFormat SYSLOG_DATE_FORMATTER = new ConcurrentDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * date format used for the Rt field
     */
    private static final ConcurrentDateFormat CEF_DATE_FORMATTER = new ConcurrentDateFormat(
            "MMM dd yyyy HH:mm:ss.SSS Z", Locale.US);

    /**
     * initial buffer size for a CEF message.
     */
    private static final int DEFAULT_BUFFER_SIZE = 500;

    private static final int SYSLOG_FORMAT_VERSION = 1;

    private final String hostName;

    private final CefRedaction cefRedaction;

    /**
     * C'tor.
     * 
     * @param remotePeer remote event logger
     * @param processId process id of the JVM
     * @param hostNameOverride optional hardcoded hostname
     */
    public DefaultCefEventService(RemoteEventLogger remotePeer,  FileSystemLogger fileSystemLogger, String processId, String hostNameOverride, CefRedaction cefRedaction)
    {
        this.remotePeer = remotePeer;
        this.fileSystemLogger = fileSystemLogger;
        this.processId = processId;
        // A null override becomes "-", the syslog NILVALUE for HOSTNAME.
        this.hostName = (hostNameOverride == null ? "-" : hostNameOverride);
        this.cefRedaction = cefRedaction;
    }

    @Override
    public void processEvent(CefEvent event, boolean localOnly)
    {
        // The message is built once and shared by both sinks. The local file log is always
        // written; the remote peer receives it only when localOnly is false.
        String cefMessage = createCefMessage(event);
        if (!localOnly)
        {
            remotePeer.log(cefMessage, event);
        }

        int syslogPriority = getSyslogPriority(event.getSeverity());
        fileSystemLogger.log(createSyslogPrefix(syslogPriority), cefMessage);
    }

    @SuppressWarnings("boxing")
    private String createSyslogPrefix(int syslogPriority)
    {
        // syslog header: PRI VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA
        StringBuilder syslogHeader = new StringBuilder(80); 
        syslogHeader.append('<').append(syslogPriority).append('>');// PRI is computed based on facility and severity
        syslogHeader.append(SYSLOG_FORMAT_VERSION).append(' ');
        // This timestamp is the logging time. The rt extension carries the event's own creation
        // time.
        appendSyslogFormattedDate(syslogHeader, new Date()); // TIMESTAMP, directly to the header builder.
        syslogHeader.append(' ').append(hostName); // HOSTNAME
        syslogHeader.append(' ').append("java"); // APP-NAME
        syslogHeader.append(' ').append(processId); // PROCID
        syslogHeader.append(' ').append('-'); // MSGID = NILVALUE
        // STRUCTURED-DATA (not used, null value):
        syslogHeader.append(' ').append('-');

        // The trailing space separates the header from the CEF message appended by the file
        // logger.
        syslogHeader.append(' ');

        return syslogHeader.toString();
    }

    /**
     * Syslog date time format requires a time zone with ":"
     * actual offset : -0700 expected: -07:00.
     */
    static void appendSyslogFormattedDate(StringBuilder builder, Date date)
    {
        int idx;
        // containerLen marks where the date begins, so the offset search only matches inside the
        // appended date, not earlier header text.
        int containerLen = builder.length();
        builder.append(SYSLOG_DATE_FORMATTER.format(date));

        /**
         * A zero offset is written as "Z".
         */
        if (((idx = builder.lastIndexOf("+0000")) > containerLen) ||
                ((idx = builder.lastIndexOf("-0000")) > containerLen))
        {
            builder.replace(idx, idx + 5, "Z");
        }
        /**
         * Any other offset gets a ":" between hours and minutes.
         */
        else if (((idx = builder.lastIndexOf("+")) > containerLen) ||
                ((idx = builder.lastIndexOf("-")) > containerLen))
        {
            // idx + 3 skips the sign and the two hour digits.
            builder.insert(idx + 3, ":");
        }
    }

    /**
     * Construct CEF message.
     * 
     * The message should start with:
     * "CEF:<CEF format version>|<Device Vendor>|<Device Product>|<Device
     * Version>|<Device Event Class ID>|<Name>|<Severity>|"
     */
    private String createCefMessage(CefEvent event)
    {
        StringBuilder cefBuilder = new StringBuilder(DEFAULT_BUFFER_SIZE);
        writeCefMessage(cefBuilder, event);
        return cefBuilder.toString();
    }

    /**
     * Header fields must stay in this order. Each writeCEFHeader call appends its own trailing
     * '|', which also closes the header section before the extensions. A null header value throws.
     */
    private void writeCefMessage(StringBuilder builder, CefEvent event)
    {
        builder.append("CEF:0").append('|');
        builder.append(DEVICE_VENDOR).append('|');
        writeCEFHeader(builder, event.getDeviceProduct());
        writeCEFHeader(builder, event.getDeviceVersion());
        writeCEFHeader(builder, event.getDeviceEventClassId());
        writeCEFHeader(builder, event.getCefEventType().getName());
        writeCEFHeader(builder, event.getSeverity().getLabel());

        String extSep = "";
        // Now write extensions (key-value pairs separated by white space):
        // expected format <extension name>=<extension value>
        if (cefRedaction.isAllowed(Extensions.EVENT_TRIGGERED_TIME))
        {
            // add the event timestamp.
            writeCEFExt(builder, Extensions.EVENT_TRIGGERED_TIME, CEF_DATE_FORMATTER.format(new Date(event.getEventTimestamp())));
            extSep = " ";
        }

        // finally, add all extensions defined by the event:
        for (Map.Entry<String, String> e : event.getExtensions().entrySet())
        {
            builder.append(extSep);
            writeCEFExt(builder, e.getKey(), e.getValue());
            extSep = " ";
        }
    }

    /**
     * Header values escape only '\' and '|'. Extension names and values use different escape sets.
     */
    private static void writeCEFHeader(StringBuilder builder, String value)
    {
        // escape '\' and '|' chars:
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (ch == '\\' || ch == '|')
                builder.append('\\');
            builder.append(ch);
        }
        builder.append('|');
    }

    private static void writeCEFExt(StringBuilder builder, String extensionName, String extensionValue)
    {
        // write name:
        writeCEFExtName(builder, extensionName);

        // write equals:
        builder.append('=');

        // write value:
        writeCEFExtValue(builder, extensionValue);
    }

    private static void writeCEFExtName(StringBuilder builder, String extensionName)
    {
        // handle spaces, '\' and '=' chars:
        for (int i = 0; i < extensionName.length(); i++)
        {
            char ch = extensionName.charAt(i);
            // Whitespace in a name is dropped rather than escaped, because a space separates
            // extensions, so "my key" is written as "mykey".
            if (Character.isWhitespace(ch))
            {
                continue;
            }
            if (ch == '\\' || ch == '=')
            {
                builder.append('\\');
            }
            builder.append(ch);
        }
    }

    /**
     * '=' and '\' are escaped, and line breaks become \n or \r so a record stays on one line, so
     * "a=b" becomes "a\=b". '|' is left as is.
     */
    private static void writeCEFExtValue(StringBuilder builder, String extensionValue)
    {
        // handle new line, '\' and '=' chars:
        for (int i = 0; i < extensionValue.length(); i++)
        {
            char ch = extensionValue.charAt(i);
            switch (ch)
            {
            case '=':
            case '\\':
                builder.append('\\');
                builder.append(ch);
                break;
            case '\n':
                builder.append('\\');
                builder.append('n');
                break;
            case '\r':
                builder.append('\\');
                builder.append('r');
                break;
            default:
                builder.append(ch);
            }
        }
    }

    /**
     * PRI is the facility times 8 plus the syslog severity. The user facility (1) gives 8, so
     * MEDIUM yields 12, written as "<12>". The default branch is reached only if a new constant is
     * added.
     */
    private static int getSyslogPriority(CefSeverity severity)
    {
        switch (severity)
        {
        case LOW:
            return SYSLOG_FACILITY_PART * 1 + 6; // user.info
        case MEDIUM:
            return SYSLOG_FACILITY_PART * 1 + 4; // user.warning
        case HIGH:
            return SYSLOG_FACILITY_PART * 1 + 2; // user.crit
        case VERY_HIGH:
            return SYSLOG_FACILITY_PART * 1 + 1; // user.alert
        case UNKNOWN:
            return SYSLOG_FACILITY_PART * 1 + 5; // user.notice
        default:
            throw new IllegalArgumentException("unsupported severity " + severity.getLabel());
        }
    }
}
