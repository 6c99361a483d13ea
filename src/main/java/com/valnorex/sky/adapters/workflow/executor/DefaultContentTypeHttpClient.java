/*
 * Builds the Apache client from ApacheHttpTransport's defaults and adds one request interceptor,
 * so each request sent through this client leaves with some Content-Type header.
 */
package com.valnorex.sky.adapters.workflow.executor;

import com.google.api.client.http.apache.ApacheHttpTransport;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Apache HttpClient of ApacheHttpTransport, giving a request that carries no Content-Type
 * application/octet-stream.
 */
public class DefaultContentTypeHttpClient {
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    public static HttpClient newHttpClient() {
        DefaultHttpClient client = ApacheHttpTransport.newDefaultHttpClient();
        client.addRequestInterceptor((request, context) -> {
            // An existing Content-Type is kept whatever its value. Only a request with none gets
            // the default, so no request ends up with two.
            if (!request.containsHeader(HttpHeaders.CONTENT_TYPE)) {
                request.addHeader(HttpHeaders.CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
            }
        });
        return client;
    }
}
