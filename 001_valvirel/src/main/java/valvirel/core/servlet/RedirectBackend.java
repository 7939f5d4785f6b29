/*
 * Decides whether a redirect URL is an open-redirect attack. isRedirectAttack rejects blank or
 * untainted URLs and returns false when no open-redirect rules are stored. Otherwise it extracts a
 * hostname: first by strict URI parsing, then by a lenient parser, then by a fallback for
 * http:/https: prefixes. The URL's taint data is copied onto the hostname string. A rule wrapper
 * is looked up for that host, and the redirect counts as external only when the host differs from
 * the server name and local IP, carries one of the rule's taint sources and, if the rule excludes
 * subdomains, lies outside the server's root domain. External redirects are logged, and reported
 * as attacks unless the rule allows them or only detects them.
 */
package valvirel.core.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.OpenRedirectRuleWrapper;
import valvirel.core.armr.http.OpenRedirectStorage;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

public class RedirectBackend {
    /**
     * Stripped case-insensitively before lenient host extraction; "//" covers scheme-relative
     * URLs.
     */
    private static final String[] HOSTNAME_EXTRACTION_PREFIXES = {"http://", "https://", "//"};
    /**
     * Used only when no host could be found at all, to catch schemes followed by malformed
     * separators.
     */
    private static final String[] DANGEROUS_PREFIXES = {"http:", "https:"};

    public static final boolean ATTACK = true;
    public static final boolean NO_ATTACK = false;

    private final HttpRuleService httpRuleService;
    private final TaintingService taintingService;
    private final TaintDataOperations taintDataOps;

    RedirectBackend(
            HttpRuleService httpRuleService,
            TaintingService taintingService,
            TaintDataOperations taintDataOps) {
        this.httpRuleService = httpRuleService;
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
    }

    public boolean isRuleEnabled() {
        OpenRedirectStorage openRedirectStorage = getOpenRedirectStorage();
        return isRuleEnabled(openRedirectStorage);
    }

    private boolean isRuleEnabled(OpenRedirectStorage openRedirectStorage) {
        // A missing or empty storage means no open-redirect rules apply.
        return openRedirectStorage != null && !openRedirectStorage.isEmpty();
    }

    public OpenRedirectStorage getOpenRedirectStorage() {
        HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
        if (httpRuleStorage == null) {
            return null;
        }
        return httpRuleStorage.getOpenRedirectStorage();
    }

    boolean isRedirectAttack(String urlStr, String localIp, String localName, String serverName) {
        // The cheap checks run first, so an untainted URL is never flagged.
        if (StringUtils.isBlank(urlStr) || !taintingService.isTainted(urlStr)) {
            return false;
        }
        OpenRedirectStorage openRedirectStorage = getOpenRedirectStorage();
        if (!isRuleEnabled(openRedirectStorage)) {
            return false;
        }
        // Relative URLs such as "/login" yield no host, so serverName is returned. With a non-null
        // serverName, the origin check then returns false on its first comparison.
        String hostname = getHostName(urlStr, serverName);
        // A null wrapper means no rule covers this host.
        OpenRedirectRuleWrapper openRedirectWrapper = openRedirectStorage.getRuleWrapper(hostname);
        if (openRedirectWrapper == null) {
            return false;
        }

        if (isExternalRedirectToDifferentOrigin(openRedirectWrapper, hostname, localIp, serverName)) {
            openRedirectWrapper.logEvent(urlStr, taintingService.getTaintData(hostname), localIp, localName, serverName);
            // Rules in allow or detect mode still log the event but never block.
            return !openRedirectWrapper.isAllowedOrDetect();
        }

        return false;
    }

    private boolean isExternalRedirectToDifferentOrigin(
            OpenRedirectRuleWrapper openRedirectWrapper, String hostname, String localIp, String serverName) {
        // The server name is compared case-insensitively, the local IP exactly.
        if (hostname.equalsIgnoreCase(serverName)
                || hostname.equals(localIp)) {
            return false;
        }
        TaintData[] hostnameTaintData = taintingService.getTaintData(hostname);
        // The hostname carries taint because getHostName copied it over from the URL; the taint
        // must come from one of the rule's sources.
        if (!TaintDataUtils.hasAnyOfTaintSouces(hostnameTaintData, openRedirectWrapper.getTaintSources())) {
            return false;
        }
        if (openRedirectWrapper.shouldExcludeSubdomains()) {
            // With subdomain exclusion on, a host in the same root domain as the server counts as
            // internal.
            return !NetworkUtils.isSameRootDomain(serverName, hostname);
        } else {
            return true;
        }
    }

    String getHostName(String url, String defaultHost) {
        String hostname = null;

        try {
            // Strict parsing yields a null host for relative or opaque URLs and throws on illegal
            // characters such as a backslash.
            hostname = new URI(url).getHost();
        } catch (URISyntaxException ignored) {
        }

        if (hostname == null) {
            hostname = extractHostFromInvalidURL(url);
        }

        if (hostname == null) {
            // For example, for https:/\evil.example both parsers fail. The scan then starts after
            // "https:", skips "/\" and takes "evil.example"; everything to the end of the URL,
            // including any path, becomes the hostname.
            String urlPrefixForBypassTry = dangerousPrefixMatchInRedirectLocation(url);
            if (urlPrefixForBypassTry != null) {
                int bypassURLStartIndex = StringUtils.indexOfFirstLetterOrDigit(url, urlPrefixForBypassTry.length());
                if (bypassURLStartIndex > -1) {
                    // A '%' before the first letter or digit moves the start back. For example,
                    // http:%2F%2Fevil.example gives "%2F%2Fevil.example" rather than
                    // "2F%2Fevil.example".
                    int possibleInjectedScriptStartIndex = url.indexOf('%', urlPrefixForBypassTry.length());
                    int hostStringStart = possibleInjectedScriptStartIndex > -1
                            ? Math.min(bypassURLStartIndex, possibleInjectedScriptStartIndex)
                            : bypassURLStartIndex;
                    hostname = url.substring(hostStringStart);
                }
            }
        }

        if (hostname != null) {
            // The extracted substring is a new string, so the URL's taint has to be copied onto it
            // here.
            return propagateURLTaintDataToHost(url, hostname);
        }

        return defaultHost;
    }

    private static String dangerousPrefixMatchInRedirectLocation(String redirectLocation) {
        for (String prefix : DANGEROUS_PREFIXES) {
            boolean matches = redirectLocation.regionMatches(true, 0, prefix, 0, prefix.length());
            if (matches) {
                return prefix;
            }
        }
        return null;
    }

    private static String extractHostFromInvalidURL(String url) {
        int n = 0;
        while (n < url.length() && Character.isWhitespace(url.charAt(n))) n++;

        if (n > 0) {
            url = url.substring(n);
        }

        String urlWithoutScheme = stripHostPrefix(url);
        int firstPathPart = urlWithoutScheme.indexOf('/');
        int firstSpace = StringUtils.indexOfFirstWhitespace(urlWithoutScheme);
        // The host ends at the first '/' or whitespace, whichever comes first. If there is
        // neither, the result is -1, and the method returns null.
        int hostnameEnd = firstPathPart < 0
                ? firstSpace
                : firstSpace < 0
                ? firstPathPart
                : Math.min(firstPathPart, firstSpace);

        if (hostnameEnd <= 0) {
            return null;
        }

        String hostname = urlWithoutScheme.substring(0, hostnameEnd);
        int at = hostname.lastIndexOf('@');
        // Userinfo is dropped up to the last '@', unless '@' is the final character.
        if (at > -1 && at + 1 < hostname.length()) {
            hostname = hostname.substring(at + 1);
        }

        if (hostname.startsWith("[")) {// IPv6
            int endIpv6Index = hostname.indexOf(']');
            if (endIpv6Index > 0) {
                // IPv6 literals keep their brackets; an unclosed bracket yields null.
                hostname = hostname.substring(0, endIpv6Index + 1);
            } else {
                return null;
            }
        } else {// hostname or IPv4
            int colonPos = hostname.indexOf(':');
            if (colonPos > -1) {
                hostname = hostname.substring(0, colonPos);
            }
            if (hostname.startsWith(".")) {
                return null;
            }
            // Single-label names such as "localhost", and names starting with a dot, are not
            // accepted as hosts.
            if (!hostname.contains(".")) {
                return null;
            }
        }

        return hostname;
    }

    private static String stripHostPrefix(String url) {
        for (String val : HOSTNAME_EXTRACTION_PREFIXES) {
            if (url.regionMatches(true, 0, val, 0, val.length())) {
                return url.substring(val.length());
            }
        }
        return url;
    }

    private String propagateURLTaintDataToHost(String url, String hostname) {
        // Only the first occurrence of the hostname is used, and a host that is not found verbatim
        // is returned without taint.
        int hostnameIndex = url.indexOf(hostname);
        if (hostnameIndex < 0) {
            return hostname;
        }
        TaintData[] td = taintingService.getTaintData(url);
        int endIndex = hostnameIndex + hostname.length();
        if (TaintDataUtils.isTainted(td, hostnameIndex, endIndex)) {
            // A new tainted string is built only when the host range is tainted and requiresSlice
            // asks for slicing; otherwise the hostname is returned unchanged.
            if (taintDataOps.requiresSlice(td, hostnameIndex, endIndex)) {
                return taintingService.newTaintedString(hostname, taintDataOps.slice(td, hostnameIndex, endIndex));
            }
        }
        return hostname;
    }
}
