/*
 * Groups a local path, a remote pointer and an etag. The fields are final, so a result with the
 * etag filled in must be a new object; callers shown here pass null.
 */
package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;

public class FileTransferDescription {
    public final String localPath;
    public final CloudDataPointer remotePath;
    public final String etag;

    public FileTransferDescription(String localPath, CloudDataPointer remotePath, String etag) {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.etag = etag;
    }
}
