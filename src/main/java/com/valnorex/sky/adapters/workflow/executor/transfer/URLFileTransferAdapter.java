/*
 * Moves batches of files between local paths and https URLs, one file at a time in list order. For
 * each description it notifies the optional listener, times the transfer under a metric tagged
 * with the remote path, validates the URL, hands the bytes to URLFileTransferUtil, and returns a
 * new description carrying the ETag from the response. Uploads must also pass S3 URL checks before
 * any request is built. The first failing file ends the whole batch with an exception, so no list
 * is returned for the files that had already finished.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.google.api.client.http.GenericUrl;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.HttpDataPointer;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLFileTransferAdapter implements FileTransferPort {
    private final ApplicationMetricService metrics;
    private final URLFileTransferUtil transferUtil;

    @Autowired
    public URLFileTransferAdapter(
        ApplicationMetricService metrics,
        URLFileTransferUtil transferUtil)
    {
        this.metrics = metrics;
        this.transferUtil = transferUtil;
    }

    public List<FileTransferDescription> downloadFiles(
        List<FileTransferDescription> files,
        OnTransferListener listener)
            throws IOExceptionUserMessage
    {
        ArrayList<FileTransferDescription> result = new ArrayList<>();
        for (FileTransferDescription desc : files) {
            // The listener is called before the timer opens, so its own running time is not
            // counted in the metric.
            if (listener != null) { listener.onTransfer(desc); }
            // Try-with-resources closes the timer even when the transfer throws, so failed
            // transfers are timed as well.
            try (ApplicationMetricService.TimerMeasurement timer =
                     metrics.recordTime(
                         "workflowexecutor.download.file",
                         "RemotePath", desc.remotePath))
            {
                // The result keeps input order; an empty input list returns an empty list without
                // recording any metric.
                result.add(downloadFile(desc));
            }
        }

        return result;
    }

    private FileTransferDescription downloadFile(
        FileTransferDescription desc)
            throws IOExceptionUserMessage
    {
        GenericUrl url = createAndValidateUrl(desc.remotePath);
        String etag = transferUtil.downloadFile(desc, url);
        // Local and remote paths are copied over unchanged, and only the ETag comes from the
        // response; it is null when the server sends no ETag header.
        return new FileTransferDescription(
            desc.localPath,
            desc.remotePath,
            etag);
    }

    public List<FileTransferDescription> uploadFiles(
        List<FileTransferDescription> files,
        OnTransferListener listener)
            throws IOExceptionUserMessage
    {
        ArrayList<FileTransferDescription> result = new ArrayList<>();
        for (FileTransferDescription desc : files) {
            if (listener != null) { listener.onTransfer(desc); }
            try (ApplicationMetricService.TimerMeasurement timer =
                     metrics.recordTime(
                         "workflowexecutor.upload.file",
                         "RemotePath", desc.remotePath))
                {
                    result.add(uploadFile(desc));
                }
        }

        return result;
    }

    private FileTransferDescription uploadFile(
        FileTransferDescription desc)
            throws IOExceptionUserMessage
    {
        GenericUrl url = createAndValidateUrl(desc.remotePath);
        // The check runs before the utility builds the PUT request, so a rejected URL never causes
        // any network traffic.
        checkUploadUrlPrerequisites(url);

        String etag = transferUtil.uploadFile(desc, url);
        return new FileTransferDescription(
            desc.localPath,
            desc.remotePath,
            etag);
    }

    private GenericUrl createAndValidateUrl(CloudDataPointer cloudDataPointer)
            throws IOExceptionUserMessage
    {
        // A pointer that is not HTTP is treated as a programming error and gets
        // IllegalArgumentException rather than the user-facing exception; a null pointer fails on
        // getClass with NullPointerException.
        if (! (cloudDataPointer instanceof HttpDataPointer)) {
            throw new IllegalArgumentException(
                "Expected instance of HttpDataPointer. "
                    + "Got " + cloudDataPointer.getClass());
        }

        GenericUrl url;
        try {
            // java.net.URL parses the pointer's string first, so an unknown protocol or a bad
            // syntax comes out as MalformedURLException.
            url = new GenericUrl(new URL(cloudDataPointer.toString()));
        } catch (MalformedURLException e) {
            throw new IOExceptionUserMessage(
                "URL is malformed: " + cloudDataPointer,
                e);
        }

        if (url.getScheme() == null ||
                !url.getScheme().equalsIgnoreCase("https")) {
            throw new IOExceptionUserMessage(
                "URLs must use https protocol to ensure encryption in transit."
                    + " Will not access: " + url.toString());
        }

        return url;
    }

    private void checkUploadUrlPrerequisites(GenericUrl url)
            throws IOExceptionUserMessage
    {
        // Lowercasing makes every substring test below case-insensitive, and it also means the
        // error message shows the lowercased URL.
        String urlString = url.toString().toLowerCase();
        String validationErrorMessagePostfix =
            ", but " + urlString + " does not.";
        // Any URL containing both "amazonaws.com" and "s3" anywhere, even in the path or query,
        // counts as S3; all other URLs skip these checks.
        if (urlString.contains("amazonaws.com") &&
                urlString.contains("s3")) {
            // Requires the SigV4 algorithm query parameter, which a presigned S3 URL carries.
            if (! urlString.contains("x-amz-algorithm=aws4-hmac-sha256")) {
                throw new IOExceptionUserMessage(
                    "AWS S3 upload urls must contain a signature" +
                    validationErrorMessagePostfix);
            }

            // Requires the URL to carry the server-side encryption parameter with value aes256;
            // the signature check runs first, so an unsigned URL reports only the signature error.
            if (! urlString.contains("x-amz-server-side-encryption=aes256")) {
                throw new IOExceptionUserMessage(
                    "AWS S3 upload urls must request encryption" +
                    validationErrorMessagePostfix);
            }
        }
    }
}
