/*
 * Performs single HTTP GET downloads and PUT uploads through the given HttpRequestFactory, and
 * returns each response's ETag. Each request gets its own exponential backoff, which is shared by
 * the unsuccessful-response handler and the IO-exception handler, so retries from either cause
 * draw on one ten-minute budget. Failures become IOExceptionUserMessage, and the URL goes through
 * DataURL.getMaskedS3UrlForLogging before it is put into any message. A download streams the
 * response body into the local file, and an upload sends the local file as the body with a binary
 * content type.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.ExponentialBackOff;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class URLFileTransferUtil {
    /**
     * This content type is sent on every upload, whatever the file holds.
     */
    private static final String BINARY_MIME_TYPE = "application/octet-stream";

    private final HttpRequestFactory requestFactory;

    public URLFileTransferUtil(HttpRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    public String downloadFile(
        FileTransferDescription desc,
        GenericUrl url)
            throws IOExceptionUserMessage
    {
        HttpRequest getRequest = createGetRequest(url);
        ExponentialBackOff backOffStrategy =
            createExponentialBackOffStrategy();
        // Both handlers share this one backoff instance, so the elapsed time and the interval
        // growth add up across server-error retries and I/O-failure retries together.
        getRequest.setUnsuccessfulResponseHandler(
            new HttpBackOffUnsuccessfulResponseHandler(backOffStrategy));
        getRequest.setIOExceptionHandler(
            new HttpBackOffIOExceptionHandler(backOffStrategy));
        HttpResponse response = executeGetRequest(desc, getRequest);
        // The response was already disconnected inside executeGetRequest, but its headers were
        // parsed before that, so the ETag is still readable.
        return response.getHeaders().getETag();
    }

    public String uploadFile(
        FileTransferDescription desc,
        GenericUrl url)
            throws IOExceptionUserMessage
    {
        // FileContent opens the file only when the request body is written, so a missing local
        // file shows up as an IOException during execution, not here.
        HttpContent fileContent =
            new FileContent(BINARY_MIME_TYPE, new File(desc.localPath));
        HttpRequest putRequest = createPutRequest(url, fileContent);
        ExponentialBackOff backOffStrategy =
            createExponentialBackOffStrategy();
        putRequest.setUnsuccessfulResponseHandler(
            new HttpBackOffUnsuccessfulResponseHandler(backOffStrategy));
        putRequest.setIOExceptionHandler(
            new HttpBackOffIOExceptionHandler(backOffStrategy));
        HttpResponse response = executePutRequest(putRequest, desc);
        return response.getHeaders().getETag();
    }

    private HttpResponse executeGetRequest(FileTransferDescription desc, HttpRequest getRequest) throws IOExceptionUserMessage {
        // The URL is masked once up front, so every error path below uses the same string.
        String maskedPresignedUrl = DataURL.getMaskedS3UrlForLogging(getRequest.getUrl().toString());
        HttpResponse response;
        try {
            // execute throws HttpResponseException for a non-success status once the backoff
            // handlers stop retrying.
            response = getRequest.execute();
            // The local file is opened only after a successful response, and opening it overwrites
            // any existing file at localPath.
            try (OutputStream outputStream = new FileOutputStream(new File(desc.localPath))) {
                response.download(outputStream);
            }
        } catch (HttpResponseException e) {
            throw createIOExceptionFromHttpException(maskedPresignedUrl, e);
        } catch (IOException ioe) {
            throw new IOExceptionUserMessage(
                "Unable to download file to local storage. "
                    + "From: " + maskedPresignedUrl + " "
                    + "to: " + desc.localPath,
                ioe);
        }
        try {
            response.disconnect();
        } catch (IOException e) {
            throw new IOExceptionUserMessage(
                "Unable to close connection to: " + maskedPresignedUrl, e);
        }
        // The returned response is already disconnected; callers may use only its headers.
        return response;
    }

    private HttpRequest createGetRequest(GenericUrl url)
            throws IOExceptionUserMessage
    {
        HttpRequest getRequest;
        try {
            getRequest = requestFactory.buildGetRequest(url);
        } catch (IOException e) {
            String maskedPresignedUrl =
                DataURL.getMaskedS3UrlForLogging(url.toString());
            throw new IOExceptionUserMessage(
                "Unable to generate \"Get\" request from URL: "
                    + maskedPresignedUrl,
                e);
        }
        return getRequest;
    }

    private HttpResponse executePutRequest(HttpRequest request, FileTransferDescription desc)
            throws IOExceptionUserMessage
    {
        String maskedPresignedUrl = DataURL.getMaskedS3UrlForLogging(request.getUrl().toString());
        HttpResponse response;
        try {
            // Unlike the download, no response body is read here; only the status and headers
            // matter.
            response = request.execute();
        } catch (HttpResponseException e) {
            throw createIOExceptionFromHttpException(maskedPresignedUrl, e);
        } catch (IOException ioe) {
            throw new IOExceptionUserMessage(
                "Unable to upload file to S3. "
                    + "From: " + desc.localPath + " "
                    + "to: " + maskedPresignedUrl,
                ioe);
        }
        try {
            response.disconnect();
        } catch (IOException e) {
            throw new IOExceptionUserMessage(
                "Unable to close connection to: " + maskedPresignedUrl, e);
        }
        return response;
    }

    private HttpRequest createPutRequest(GenericUrl url, HttpContent fileContent) throws IOExceptionUserMessage {
        HttpRequest request;
        try {
            request = requestFactory.buildPutRequest(url, fileContent);
        } catch (IOException e) {
            String maskedPresignedUrl =
                DataURL.getMaskedS3UrlForLogging(url.toString());
            throw new IOExceptionUserMessage(
                "Unable to generate \"Put\" request from URL: "
                    + maskedPresignedUrl,
                e);
        }
        return request;
    }

    private ExponentialBackOff createExponentialBackOffStrategy() {
        // Worked example: waits grow from about 200 ms to 300, 450, 675 ms and so on, each varied
        // by ±10% and capped at 60 s. Once 10 minutes have passed in total the backoff stops, and
        // the last error is thrown.
        return new ExponentialBackOff.Builder()
                // Max total time to attempt
                .setMaxElapsedTimeMillis(  10 * 60 * 1000) // 10 minutes
                // Time of first backoff (used in computing the next backoff)
                .setInitialIntervalMillis(200)
                // Max time to sleep for any particular backoff
                .setMaxIntervalMillis(    60 * 1000) // 1 minute
                // Next randomBackoff = previousRandomBackoff * multiplier
                .setMultiplier(1.5)
                // Randomize backoff = basebackoff * ( 1 ± randomizationFactor )
                .setRandomizationFactor(0.1)
                .build();
    }

    private IOExceptionUserMessage createIOExceptionFromHttpException(
        String url,
        HttpResponseException e)
    {
        String errorMessage;
        // Only 404 and 403 get specific messages; every other status, including server errors
        // after the retries run out, gets the generic message.
        switch (e.getStatusCode()) {
            case HttpStatusCodes.STATUS_CODE_NOT_FOUND:
                errorMessage = "Did not find file at: " + url;
                break;
            case HttpStatusCodes.STATUS_CODE_FORBIDDEN:
                errorMessage = "Access denied to: " + url;
                break;
            default:
                errorMessage = "Error accessing file: " + url;
        }
        return new IOExceptionUserMessage(errorMessage, e);
    }
}
