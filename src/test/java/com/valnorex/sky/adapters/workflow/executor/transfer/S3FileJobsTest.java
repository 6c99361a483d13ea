/*
 * Exercises the S3 side of the transfer and query ports through one Spring context shared by every
 * test: uploads and downloads with etag and listener checks, prefix listing with a file limit,
 * text round trips, and failure cases. The meter registry is static too, so the per-path timers it
 * checks add up across tests; each test therefore uses its own key prefix. Local files live in one
 * temporary directory for the whole class.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.valnorex.sky.adapters.workflow.executor.AdaptersExample;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.transfer.FileQueryPort;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The S3 jobs through the context as a caller builds it, against S3Mock (see stubs/with-stand-ins.sh).
 */
class S3FileJobsTest {
    /**
     * One registry for the class, handed to createContext so the tests can read back the timers
     * the adapters record.
     */
    private static final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    private static AnnotationConfigApplicationContext context;
    private static FileTransferPort transfer;
    private static FileQueryPort query;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startContext() {
        context = AdaptersExample.createContext(registry);
        transfer = context.getBean(FileTransferPort.class);
        query = context.getBean(FileQueryPort.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    private static List<FileTransferDescription> uploadTwoFiles(String prefix, List<FileTransferDescription> transferred) throws IOException {
        List<FileTransferDescription> files = new ArrayList<>();
        for (String name : List.of("a.bin", "b.bin")) {
            Path local = Files.write(dir.resolve(prefix + name), (prefix + name + " bytes").getBytes());
            files.add(new FileTransferDescription(local.toString(), CloudDataPointerFactory.parse("s3://workflow-data/" + prefix + "/" + name), null));
        }
        return transfer.uploadFiles(files, transferred::add);
    }

    @Test
    void uploadsAndDownloadsFilesWithEtagsListenerCallsAndTimings() throws IOException {
        List<FileTransferDescription> transferred = new ArrayList<>();
        List<FileTransferDescription> uploaded = uploadTwoFiles("transfer", transferred);

        List<FileTransferDescription> downloads = new ArrayList<>();
        for (FileTransferDescription upload : uploaded) {
            assertNotNull(upload.etag);
            // Reuses each uploaded remote pointer with a new local path, so the download lands
            // beside the original file for the byte comparison below.
            downloads.add(new FileTransferDescription(upload.localPath + ".downloaded", upload.remotePath, null));
        }
        List<FileTransferDescription> downloaded = transfer.downloadFiles(downloads, transferred::add);

        assertEquals(2, downloaded.size());
        // Index i pairs the two lists, so the test expects the port to return descriptions in the
        // order they were given.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(Path.of(uploaded.get(i).localPath)), Files.readAllBytes(Path.of(downloaded.get(i).localPath)));
            assertEquals(uploaded.get(i).etag, downloaded.get(i).etag);
            String remotePath = uploaded.get(i).remotePath.toString();
            // Each remote path is transferred once in the life of the shared registry, so there is
            // exactly one timing per direction. Reusing a prefix in another test would make these
            // counts 2.
            assertEquals(1, registry.get("workflowexecutor.upload.file").tag("RemotePath", remotePath).timer().count());
            assertEquals(1, registry.get("workflowexecutor.download.file").tag("RemotePath", remotePath).timer().count());
        }
        // 4 = 2 uploads + 2 downloads, one listener call per file.
        assertEquals(4, transferred.size());
    }

    @Test
    void findsRemoteFilesUpToMaxFilesAndGivesTheirEtags() throws IOException {
        List<FileTransferDescription> uploaded = uploadTwoFiles("listing", new ArrayList<>());
        CloudDataPointer prefix = CloudDataPointerFactory.parse("s3://workflow-data/listing/");

        // maxFiles 0 is expected to return both files, in upload order a.bin then b.bin, while 1
        // below cuts the list to one.
        List<CloudDataPointer> found = query.findRemoteFiles(prefix, 0);

        assertEquals(uploaded.stream().map(f -> f.remotePath.toString()).collect(Collectors.toList()),
                found.stream().map(CloudDataPointer::toString).collect(Collectors.toList()));
        assertEquals(1, query.findRemoteFiles(prefix, 1).size());
        // Etags fetched for the listing must equal, in order, those that the upload returned.
        assertEquals(uploaded.stream().map(f -> f.etag).collect(Collectors.toList()), query.getRemoteFileEtag(found));
    }

    @Test
    void writesAndReadsTextFiles() throws IOException {
        S3DataPointer location = CloudDataPointerFactory.createS3DataPointer("workflow-data", "text/status.txt");

        query.writeTextFile(location, "done: 42 files");

        assertEquals("done: 42 files", query.readTextFile(location));
    }

    @Test
    void missingFilesAndUnsupportedPointersFail() {
        S3DataPointer missing = CloudDataPointerFactory.createS3DataPointer("workflow-data", "missing/file.bin");
        String localPath = dir.resolve("missing.bin").toString();

        // For a missing remote file, the user-facing exception must name the bucket and key in
        // exactly this form.
        IOExceptionUserMessage downloadError = assertThrows(IOExceptionUserMessage.class,
                () -> transfer.downloadFiles(List.of(new FileTransferDescription(localPath, missing, null)), null));
        assertTrue(downloadError.getMessage().contains("bucket: workflow-data, key: missing/file.bin"), downloadError.getMessage());

        // Reading text declares plain IOException, so any IOException subtype passes here.
        assertThrows(IOException.class, () -> query.readTextFile(missing));

        // A pointer that is neither S3DataPointer nor HttpDataPointer. The test expects
        // IllegalArgumentException here rather than an IOExceptionUserMessage.
        CloudDataPointer ftp = new CloudDataPointer() {
            @Override
            public String toString() {
                return "ftp://host/file.bin";
            }
        };
        assertThrows(IllegalArgumentException.class,
                () -> transfer.downloadFiles(List.of(new FileTransferDescription(localPath, ftp, null)), null));
    }
}
