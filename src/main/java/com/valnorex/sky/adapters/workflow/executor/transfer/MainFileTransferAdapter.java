/*
 * Routes a batch of file transfers to the HTTP or the S3 adapter by the runtime type of each
 * remote pointer, then joins the results. Upload and download share one partitioning routine, and
 * each passes a lambda naming which port method to run on each group.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.HttpDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class MainFileTransferAdapter implements FileTransferPort {

    private final S3FileTransferAdapter s3Transfer;
    private final URLFileTransferAdapter httpTransfer;

    @Autowired
    public MainFileTransferAdapter(S3FileTransferAdapter s3Transfer, URLFileTransferAdapter httpTransfer) {
        this.s3Transfer = s3Transfer;
        this.httpTransfer = httpTransfer;
    }

    /**
     * Every description is classified before any transfer starts, so one unsupported pointer fails
     * the whole batch before any file moves. Results come back HTTP first, then S3: input [s3 A,
     * http B] returns [B, A], not the input order.
     */
    public List<FileTransferDescription> transferFiles(List<FileTransferDescription> files, Transfer transfer) throws IOExceptionUserMessage {

        List<FileTransferDescription> httpFiles = new ArrayList<>();
        List<FileTransferDescription> s3Files = new ArrayList<>();

        for (FileTransferDescription fileTransferDescription : files) {
            if (fileTransferDescription.remotePath instanceof HttpDataPointer) {
                httpFiles.add(fileTransferDescription);
            } else if (fileTransferDescription.remotePath instanceof S3DataPointer) {
                s3Files.add(fileTransferDescription);
            } else {
                throw new IllegalArgumentException("CloudDataPointer not supported: " + fileTransferDescription.remotePath + " from remotePath=" + DataURL.getMaskedS3UrlForLogging(fileTransferDescription.remotePath));
            }
        }

        List<FileTransferDescription> result = new ArrayList<>();
        // An empty group is skipped, so neither adapter is called with an empty list.
        if (!httpFiles.isEmpty()) {
            result.addAll(transfer.transferFiles(httpTransfer, httpFiles));
        }

        if (!s3Files.isEmpty()) {
            result.addAll(transfer.transferFiles(s3Transfer, s3Files));
        }

        return result;
    }

    @Override
    public List<FileTransferDescription> downloadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
        return transferFiles(files, (port, fs) -> port.downloadFiles(fs, listener));
    }

    @Override
    public List<FileTransferDescription> uploadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
        return transferFiles(files, (port, fs) -> port.uploadFiles(fs, listener));
    }

    /**
     * Lets downloadFiles and uploadFiles reuse the same split by supplying the port call to make
     * for each group.
     */
    private interface Transfer {
        List<FileTransferDescription> transferFiles(FileTransferPort transfer, List<FileTransferDescription> files)
                throws IOExceptionUserMessage;
    }
}
