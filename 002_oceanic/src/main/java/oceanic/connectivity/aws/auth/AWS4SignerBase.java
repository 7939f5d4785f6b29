package oceanic.connectivity.aws.auth;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oceanic.connectivity.aws.util.BinaryUtils;
import oceanic.logger.Logger;

/**
 * The parts of AWS Signature Version 4 common to its ways of signing: canonical request, string to sign and
 * signing key, as the AWS Signature Version 4 specification defines them.
 */
public abstract class AWS4SignerBase {
    public static final String SCHEME = "AWS4";
    public static final String ALGORITHM = "HMAC-SHA256";
    public static final String TERMINATOR = "aws4_request";
    public static final String ISO8601_BASIC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    public static final String DATE_STAMP_FORMAT = "yyyyMMdd";

    protected final Logger logger;
    protected final URL endpointUrl;
    protected final String httpMethod;
    protected final String serviceName;
    protected final String regionName;

    protected final SimpleDateFormat dateTimeFormat;
    protected final SimpleDateFormat dateStampFormat;

    protected AWS4SignerBase(Logger logger, URL endpointUrl, String httpMethod, String serviceName, String regionName) {
        this.logger = logger;
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;

        dateTimeFormat = new SimpleDateFormat(ISO8601_BASIC_FORMAT, Locale.US);
        dateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        dateStampFormat = new SimpleDateFormat(DATE_STAMP_FORMAT, Locale.US);
        dateStampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    /** Header names, lowercase, sorted and joined by ';'. */
    protected static String getCanonicalizeHeaderNames(Map<String, String> headers) {
        List<String> names = new ArrayList<>();
        for (String header : headers.keySet()) {
            names.add(header.toLowerCase(Locale.ROOT));
        }
        Collections.sort(names);
        return String.join(";", names);
    }

    /** "name:value\n" per header: lowercase names, sorted; values trimmed, inner runs of spaces made one. */
    protected static String getCanonicalizedHeaderString(Map<String, String> headers) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sorted.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().trim().replaceAll("\\s+", " "));
        }
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> header : sorted.entrySet()) {
            canonical.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return canonical.toString();
    }

    protected static String getCanonicalRequest(URL endpoint, String httpMethod, String queryParameters,
                                                String canonicalizedHeaderNames, String canonicalizedHeaders,
                                                String bodyHash) {
        return httpMethod + "\n" +
            getCanonicalizedResourcePath(endpoint) + "\n" +
            queryParameters + "\n" +
            canonicalizedHeaders + "\n" +
            canonicalizedHeaderNames + "\n" +
            bodyHash;
    }

    /** The URI-encoded path ('/' kept); "/" when empty. */
    protected static String getCanonicalizedResourcePath(URL endpoint) {
        String path = endpoint == null ? null : endpoint.getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String encoded = urlEncode(path, true);
        return encoded.startsWith("/") ? encoded : "/" + encoded;
    }

    /** The query of the URL: each name and value URI-encoded, sorted by name then value. */
    public static String getCanonicalizedQueryString(URL endpoint) {
        String query = endpoint.getQuery();
        if (query == null || query.isEmpty()) {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            pairs.add(urlEncode(urlDecode(name), false) + "=" + urlEncode(urlDecode(value), false));
        }
        Collections.sort(pairs);
        return String.join("&", pairs);
    }

    protected static String getStringToSign(String scheme, String algorithm, String dateTime, String scope,
                                            String canonicalRequest) {
        return scheme + "-" + algorithm + "\n" +
            dateTime + "\n" +
            scope + "\n" +
            BinaryUtils.toHex(hash(canonicalRequest));
    }

    /** SHA-256 of the UTF-8 text. */
    public static byte[] hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 of the data. */
    public static byte[] hash(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to compute hash: " + e.getMessage(), e);
        }
    }

    protected static byte[] sign(String stringData, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(stringData.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }

    /** RFC 3986 encoding: unreserved characters stay, everything else is %XX; '/' stays in paths. */
    protected static String urlEncode(String text, boolean keepPathSlash) {
        try {
            String encoded = URLEncoder.encode(text, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            return keepPathSlash ? encoded.replace("%2F", "/") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is not supported.", e);
        }
    }

    private static String urlDecode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is not supported.", e);
        }
    }
}
