/*
 * Queries and edits remote files: listing the files under a pointer up to a count, fetching the
 * etags of listed files, and reading or writing whole text files at S3 locations.
 */
package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.util.List;

public interface FileQueryPort {
    List<CloudDataPointer> findRemoteFiles(CloudDataPointer remoteSpec, long maxFiles) throws IOExceptionUserMessage, IllegalArgumentException;

    List<String> getRemoteFileEtag(List<CloudDataPointer> remoteFiles) throws IOExceptionUserMessage;

    String readTextFile(S3DataPointer location) throws IOException;

    void writeTextFile(S3DataPointer location, String text) throws IOException;
}
