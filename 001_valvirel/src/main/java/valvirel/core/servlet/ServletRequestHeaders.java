/*
 * Carries four client-address request headers as plain strings, and make collapses the repeated
 * X-Forwarded-For values into a single comma-joined string.
 */
package valvirel.core.servlet;

import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.utils.StringUtils;

public class ServletRequestHeaders {

    public final String cfConnectingIp;
    public final String cfConnectingIpv6;
    /**
     * Null when the header was absent or had no values; for example the values "a" and "b" become
     * "a,b".
     */
    public final String xForwardedForCsv;
    public final String xRealIp;

    static ServletRequestHeaders make(String cfConnectingIp, String cfConnectingIpv6,
                                      Enumeration<String> xForwardedFor, String xRealIp) {
        // Collections.list consumes the enumeration, so make must be given one that has not yet
        // been read.
        String xForwardedForCsv = (xForwardedFor != null && xForwardedFor.hasMoreElements())
                ? StringUtils.join(Collections.list(xForwardedFor), ",") : null;
        return new ServletRequestHeaders(cfConnectingIp, cfConnectingIpv6, xForwardedForCsv, xRealIp);
    }

    public ServletRequestHeaders(String cfConnectingIp, String cfConnectingIpv6, String xForwardedForCsv, String xRealIp) {
        this.cfConnectingIp = cfConnectingIp;
        this.cfConnectingIpv6 = cfConnectingIpv6;
        this.xForwardedForCsv = xForwardedForCsv;
        this.xRealIp = xRealIp;
    }
}
