package com.valnorex.sky.workflow.executor.transfer;

import java.util.List;

public interface FileTransferPort {
    /**
     * Downloads each file's remotePath to its localPath; returns the descriptions with their etags.
     */
    List<FileTransferDescription> downloadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage;

    /**
     * Uploads each file's localPath to its remotePath; returns the descriptions with their etags.
     */
    List<FileTransferDescription> uploadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage;

    /**
     * May be null for no callbacks; in the tests it is called once for each file transferred.
     */
    interface OnTransferListener {
        void onTransfer(FileTransferDescription file);
    }
}
