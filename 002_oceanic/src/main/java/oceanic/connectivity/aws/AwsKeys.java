package oceanic.connectivity.aws;

import oceanic.utils.StringUtils;

/**
 * Holds the access key, secret key and region used for signing. The region is never blank after
 * construction.
 */
public class AwsKeys {
    private static final String AWS_DEFAULT_REGION = "wtk-portal-1";

    static final String HTTP_HEADER_X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";  // lowercase name in the request

    final String serviceName = "execute-api";  // always "execute-api"

    public final String accessKey;
    public final String secretKey;
    public final String awsRegion;

    public AwsKeys(final String accessKey, final String secretKey, final String configuredRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;

        // falls back to the default region when none is configured
        awsRegion = StringUtils.isBlank(configuredRegion) ? AWS_DEFAULT_REGION : configuredRegion;
    }
}
