/*
 * Turns a URL string into the matching CloudDataPointer subtype. The subtype is chosen by the
 * lower-cased text before the first "://". S3DataPointers can also be built straight from a bucket
 * and key.
 */
package com.valnorex.sky.utilities.url;

public final class CloudDataPointerFactory {
    private CloudDataPointerFactory() {
    }

    /**
     * Parses s3://bucket/key into an S3DataPointer (bucket or key null where the URL has none)
     * and http:// or https:// URLs into an HttpDataPointer.
     */
    public static CloudDataPointer parse(String url) {
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        }

        int index = url.indexOf("://");
        // An index of 0 means "://" opens the string, so an empty scheme is refused just like a
        // missing one.
        if (index <= 0) {
            throw new IllegalArgumentException("URL has no scheme: " + url);
        }

        String scheme = url.substring(0, index).toLowerCase();
        String rest = url.substring(index + "://".length());
        switch (scheme) {
            case "s3":
                int slash = rest.indexOf('/');
                String bucket = slash < 0 ? rest : rest.substring(0, slash);
                String key = slash < 0 ? "" : rest.substring(slash + 1);
                return createS3DataPointer(bucket.isEmpty() ? null : bucket, key.isEmpty() ? null : key);
            case "http":
            case "https":
                return new HttpDataPointer(url);
            default:
                throw new IllegalArgumentException("Unsupported URL scheme '" + scheme + "': " + url);
        }
    }

    public static S3DataPointer createS3DataPointer(String bucket, String key) {
        return new S3DataPointer(bucket, key);
    }
}
