package valvirel.core.servlet;

public class ServletRequestMetadataAttributes {

    public final String localName;
    public final String remoteUser;
    public final String requestCookiesCsv;
    public final String serverName;

    public ServletRequestMetadataAttributes(String localName, String remoteUser, String requestCookiesCsv,
                                            String serverName) {
        this.localName = localName;
        this.remoteUser = remoteUser;
        this.requestCookiesCsv = requestCookiesCsv;
        this.serverName = serverName;
    }
}
