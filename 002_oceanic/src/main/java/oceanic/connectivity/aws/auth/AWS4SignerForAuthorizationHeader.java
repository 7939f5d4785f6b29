package oceanic.connectivity.aws.auth;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import oceanic.connectivity.aws.util.BinaryUtils;
import oceanic.logger.Logger;

/**
 * AWS Signature Version 4 given in the Authorization header of the request.
 */
public class AWS4SignerForAuthorizationHeader extends AWS4SignerBase {

    public AWS4SignerForAuthorizationHeader(Logger logger, URL endpointUrl, String httpMethod,
                                            String serviceName, String regionName) {
        super(logger, endpointUrl, httpMethod, serviceName, regionName);
    }

    /**
     * Adds the X-Amz-Date and Host headers to the request headers and signs all of them.
     *
     * @param headers  the request headers; receives X-Amz-Date and Host
     * @param bodyHash hex SHA-256 of the request body
     * @return the value of the Authorization header
     */
    public String computeSignature(Map<String, String> headers, String bodyHash,
                                   String awsAccessKey, String awsSecretKey) {
        return computeSignature(headers, bodyHash, awsAccessKey, awsSecretKey, new Date());
    }

    /** As {@link #computeSignature(Map, String, String, String)}, signed at the given time. */
    String computeSignature(Map<String, String> headers, String bodyHash,
                            String awsAccessKey, String awsSecretKey, Date now) {
        String dateTimeStamp = dateTimeFormat.format(now);
        headers.put("X-Amz-Date", dateTimeStamp);

        String hostHeader = endpointUrl.getHost();
        int port = endpointUrl.getPort();
        if (port > -1 && port != endpointUrl.getDefaultPort()) {
            hostHeader += ":" + port;
        }
        headers.put("Host", hostHeader);

        String canonicalizedHeaderNames = getCanonicalizeHeaderNames(headers);
        String canonicalizedHeaders = getCanonicalizedHeaderString(headers);
        String canonicalizedQueryParameters = getCanonicalizedQueryString(endpointUrl);

        String canonicalRequest = getCanonicalRequest(endpointUrl, httpMethod, canonicalizedQueryParameters,
            canonicalizedHeaderNames, canonicalizedHeaders, bodyHash);
        logger.debug("AWS4 canonical request: " + canonicalRequest);

        String dateStamp = dateStampFormat.format(now);
        String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
        String stringToSign = getStringToSign(SCHEME, ALGORITHM, dateTimeStamp, scope, canonicalRequest);

        byte[] kSecret = (SCHEME + awsSecretKey).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] kDate = sign(dateStamp, kSecret);
        byte[] kRegion = sign(regionName, kDate);
        byte[] kService = sign(serviceName, kRegion);
        byte[] kSigning = sign(TERMINATOR, kService);
        byte[] signature = sign(stringToSign, kSigning);

        return SCHEME + "-" + ALGORITHM + " "
            + "Credential=" + awsAccessKey + "/" + scope + ", "
            + "SignedHeaders=" + canonicalizedHeaderNames + ", "
            + "Signature=" + BinaryUtils.toHex(signature);
    }
}
