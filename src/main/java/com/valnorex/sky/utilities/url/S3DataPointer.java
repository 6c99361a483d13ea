/*
 * Holds an S3 bucket and key, either of which may be null, and prints them back as an s3 URL.
 */
package com.valnorex.sky.utilities.url;

public class S3DataPointer extends CloudDataPointer {
    private final String bucket;
    private final String key;

    S3DataPointer(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "s3://" + (bucket == null ? "" : bucket) + "/" + (key == null ? "" : key);
    }
}
