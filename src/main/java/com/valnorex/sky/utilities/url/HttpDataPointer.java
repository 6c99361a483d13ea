package com.valnorex.sky.utilities.url;

/**
 * An http or https URL, kept exactly as it was given: a presigned URL's query must not change.
 */
public class HttpDataPointer extends CloudDataPointer {
    private final String url;

    /**
     * Package-private, so outside this package it comes only from CloudDataPointerFactory.
     */
    HttpDataPointer(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
