package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;

import java.util.regex.Pattern;

public final class DataURL {
    /**
     * Group 1 keeps the name with its ? or &, so "&X-Amz-Signature=abc&x=1" becomes
     * "&X-Amz-Signature=***&x=1".
     */
    private static final Pattern PRESIGNED_SECRETS =
            Pattern.compile("([?&]X-Amz-(?:Signature|Credential|Security-Token)=)[^&#]*", Pattern.CASE_INSENSITIVE);

    private DataURL() {
    }

    /**
     * The URL with the values of a presigned S3 URL's signature, credential and security token masked;
     * any other URL unchanged.
     */
    public static String getMaskedS3UrlForLogging(String url) {
        return PRESIGNED_SECRETS.matcher(url).replaceAll("$1***");
    }

    public static String getMaskedS3UrlForLogging(CloudDataPointer url) {
        // String.valueOf logs a null pointer as "null"; a null String would throw in matcher().
        return getMaskedS3UrlForLogging(String.valueOf(url));
    }
}
