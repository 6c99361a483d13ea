/*
 * Moves files between S3 and local paths with the shared TransferManager, one file at a time in
 * list order. For each file it notifies the optional listener, times the transfer under a metric
 * tagged with the remote path, and blocks until the transfer ends. It then returns a new
 * description carrying the object's ETag. Uploads ask for AES-256 server-side encryption and give
 * the bucket owner full control. S3 service errors and interrupts surface as
 * IOExceptionUserMessage naming the bucket, key and client region.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.model.UploadResult;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapter for transferring files between AWS S3 and the local filesystem.
 */
@Component
public class S3FileTransferAdapter implements FileTransferPort {

    private final ApplicationMetricService metrics;
    private final TransferManager transferManager;

    @Autowired
    public S3FileTransferAdapter(ApplicationMetricService metrics, TransferManager transferManager) {
        this.metrics = metrics;
        this.transferManager = transferManager;
    }

    /**
     * Downloads the given files from S3 and stores them in their specified local file paths.
     */
    @Override
    public List<FileTransferDescription> downloadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
        ArrayList<FileTransferDescription> result = new ArrayList<>();

        // The listener fires before the timer starts, so its work is not counted in the metric. A
        // failure on one file ends the loop: files already downloaded stay on disk, but their
        // results are not returned.
        for (FileTransferDescription desc : files) {
            if (listener != null) {
                listener.onTransfer(desc);
            }
            // try-with-resources closes the timer even when the download throws.
            try (ApplicationMetricService.TimerMeasurement timer = metrics.recordTime("workflowexecutor.download.file", "RemotePath", desc.remotePath)) {

                result.add(downloadFile(desc));
            }
        }

        return result;
    }

    /**
     * Blocks the calling thread until the download finishes. The local path and remote pointer are
     * kept, and the ETag is read from the downloaded object's metadata.
     */
    private FileTransferDescription downloadFile(FileTransferDescription desc) throws IOExceptionUserMessage {
        File file = new File(desc.localPath);
        // A null remotePath also fails this check, and then getClass throws NullPointerException
        // instead of the IllegalArgumentException.
        if (!(desc.remotePath instanceof S3DataPointer)) {
            throw new IllegalArgumentException("Error remotePath must be of type S3DataPointer, it is of type " + desc.remotePath.getClass());
        }

        S3DataPointer remotePath = (S3DataPointer) desc.remotePath;

        try {
            Download dl = transferManager.download(remotePath.getBucket(), remotePath.getKey(), file);

            dl.waitForCompletion();

            return new FileTransferDescription(desc.localPath, desc.remotePath, dl.getObjectMetadata().getETag());
        } catch (AmazonS3Exception | InterruptedException ex) {

            String message = String.format("Error downloading from S3 bucket: %s, key: %s, client region: %s", remotePath.getBucket(), remotePath.getKey(), transferManager.getAmazonS3Client().getRegionName());
            throw new IOExceptionUserMessage(message, ex);
        }
    }

    /**
     * Uploads the given files to S3.
     */
    @Override
    public List<FileTransferDescription> uploadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {

        ArrayList<FileTransferDescription> result = new ArrayList<>();

        // Same ordering, listener timing and stop-on-first-failure behaviour as downloadFiles.
        for (FileTransferDescription desc : files) {
            if (listener != null) {
                listener.onTransfer(desc);
            }

            try (ApplicationMetricService.TimerMeasurement timer = metrics.recordTime("workflowexecutor.upload.file", "RemotePath", desc.remotePath)) {

                result.add(uploadFile(desc));
            }
        }

        return result;
    }

    private FileTransferDescription uploadFile(FileTransferDescription desc) throws IOExceptionUserMessage {

        File file = new File(desc.localPath);

        if (!(desc.remotePath instanceof S3DataPointer)) {
            throw new IllegalArgumentException("Error, remotePath must be of type S3DataPointer, it is " + desc.remotePath.getClass());
        }

        S3DataPointer remotePath = (S3DataPointer) desc.remotePath;

        PutObjectRequest putRequest = new PutObjectRequest(remotePath.getBucket(), remotePath.getKey(), file);
        // Fresh metadata whose only setting is AES-256 server-side encryption.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        // The bucket-owner-full-control canned ACL gives the bucket's owner full rights over the
        // object even when another account writes it.
        putRequest.setCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        putRequest.setMetadata(metadata);

        // upload returns at once and the transfer runs on the manager's threads until awaited
        // below. This call sits outside the try, so exceptions it throws are not rewrapped.
        Upload ul = transferManager.upload(putRequest);

        try {
            // The ETag comes from the upload result; for multipart uploads S3 ETags are not a
            // plain MD5 of the file.
            UploadResult ur = ul.waitForUploadResult();

            return new FileTransferDescription(desc.localPath, desc.remotePath, ur.getETag());
        } catch (AmazonS3Exception | InterruptedException ex) {
            String message = String.format("Error uploading to S3 bucket: %s, key: %s, client region: %s", remotePath.getBucket(), remotePath.getKey(), transferManager.getAmazonS3Client().getRegionName());
            throw new IOExceptionUserMessage(message, ex);
        }
    }
}
