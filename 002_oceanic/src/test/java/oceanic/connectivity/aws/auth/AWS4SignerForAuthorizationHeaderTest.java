package oceanic.connectivity.aws.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oceanic.connectivity.aws.util.BinaryUtils;
import oceanic.logger.Logger;

/**
 * Signature Version 4 of the example AWS publishes ("Create a signed AWS API request", IAM ListUsers).
 */
class AWS4SignerForAuthorizationHeaderTest {

    @Test
    void signsThePublishedExample() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        String emptyBodyHash = BinaryUtils.toHex(AWS4SignerBase.hash(new byte[0]));

        String authorization = new AWS4SignerForAuthorizationHeader(Logger.NOOP,
            new URL("https://iam.amazonaws.com/?Action=ListUsers&Version=2010-05-08"), "GET", "iam", "us-east-1")
            .computeSignature(headers, emptyBodyHash, "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY",
                Date.from(Instant.parse("2015-08-30T12:36:00Z")));

        assertEquals("20150830T123600Z", headers.get("X-Amz-Date"));
        assertEquals("iam.amazonaws.com", headers.get("Host"));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, "
            + "SignedHeaders=content-type;host;x-amz-date, "
            + "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7", authorization);
    }
}
