/*
 * Lists, inspects, reads and writes S3 objects through the shared AmazonS3 client for the
 * executor's file query port. Callers pass pointers that must be S3DataPointer instances. AWS
 * runtime errors are rewrapped as IOExceptionUserMessage or IOException naming the location.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.transfer.FileQueryPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class S3FileQueryAdapter implements FileQueryPort {

    private final AmazonS3 s3Client;

    @Autowired
    public S3FileQueryAdapter(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }

    /**
     * Treats the pointer's key as a prefix and returns matching keys as new pointers in the same
     * bucket, reading truncated listings page by page until maxFiles are collected or no page
     * remains.
     */
    @Override
    public List<CloudDataPointer> findRemoteFiles(CloudDataPointer remoteSpec, long maxFiles) throws IOExceptionUserMessage, IllegalArgumentException {

        if (remoteSpec == null) {
            throw new IllegalArgumentException("remoteSpec cannot be null");
        }

        // A pointer that is not an S3DataPointer fails here with ClassCastException, which is
        // outside the try and so is not wrapped.
        S3DataPointer s3DataPointer = (S3DataPointer) remoteSpec;

        ArrayList<CloudDataPointer> result = new ArrayList<>();
        try {
            ListObjectsRequest request = new ListObjectsRequest()
                    .withBucketName(s3DataPointer.getBucket())
                    .withPrefix(s3DataPointer.getKey());

            // A maxFiles of zero or less means no limit: the page size stays the service default,
            // and the size checks below never match because the list already holds at least one
            // entry when they run. With maxFiles 5, each page asks for 5 keys and the loop stops
            // after the fifth.
            request = maxFiles <= 0 ? request : request.withMaxKeys((int) maxFiles);

            // A truncated listing fetches the next page from the previous one; a complete listing
            // ends the loop with null.
            for (ObjectListing objects = s3Client.listObjects(request);
                 objects != null;
                 objects = objects.isTruncated() ? s3Client.listNextBatchOfObjects(objects) : null) {
                for (S3ObjectSummary summary : objects.getObjectSummaries()) {
                    S3DataPointer remote = CloudDataPointerFactory.createS3DataPointer(s3DataPointer.getBucket(), summary.getKey());
                    result.add(remote);
                    if (result.size() == maxFiles) break;
                }
                // The inner break leaves only the current page, so this check is what stops
                // further page requests.
                if (result.size() == maxFiles) break;
            }
        } catch (RuntimeException ex) {
            throw new IOExceptionUserMessage("Failed to list S3 objects at location: " + remoteSpec, ex);
        }

        return result;
    }

    @Override
    public List<String> getRemoteFileEtag(List<CloudDataPointer> remoteFiles) throws IOExceptionUserMessage {

        ArrayList<String> result = new ArrayList<>();
        // ETags line up by index with remoteFiles. The first failing lookup aborts the call and
        // returns no partial list.
        for (CloudDataPointer file : remoteFiles) {
            try {
                // Here the cast is inside the try, so a pointer that is not an S3DataPointer is
                // reported as a metadata failure.
                S3DataPointer s3DataPointer = (S3DataPointer) file;

                ObjectMetadata metadata = s3Client.getObjectMetadata(s3DataPointer.getBucket(), s3DataPointer.getKey());
                result.add(metadata.getETag());
            } catch (RuntimeException ex) {
                throw new IOExceptionUserMessage("Failed to get S3 object metadata at location: " + file, ex);
            }
        }

        return result;
    }

    @Override
    public String readTextFile(S3DataPointer location) throws IOException {

        try {
            return s3Client.getObjectAsString(location.getBucket(), location.getKey());
        } catch (RuntimeException ex) {
            throw new IOException("Failed to read text file at location: " + location, ex);
        }
    }

    @Override
    public void writeTextFile(S3DataPointer location, String text) throws IOException {

        try {
            // Replaces any existing object at that key.
            s3Client.putObject(location.getBucket(), location.getKey(), text);
        } catch (RuntimeException ex) {
            throw new IOException("Failed to write text file to location: " + location, ex);
        }
    }
}
