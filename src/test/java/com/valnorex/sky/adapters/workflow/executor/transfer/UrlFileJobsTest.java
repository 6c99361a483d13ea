/*
 * Drives the https path of the transfer port with URLs presigned by the context's AmazonS3 bean.
 * It covers a PUT-then-GET round trip, URLs refused for breaking the https, signature and
 * encryption rules, and a missing-file message that must not contain the signature. The context
 * and temporary directory are built once for the class.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.valnorex.sky.adapters.workflow.executor.AdaptersExample;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The https jobs through the context as a caller builds it, with URLs presigned by its AmazonS3 bean
 * for S3Mock (see stubs/with-stand-ins.sh).
 */
class UrlFileJobsTest {
    private static AnnotationConfigApplicationContext context;
    private static FileTransferPort transfer;
    private static AmazonS3 s3;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startContext() {
        context = AdaptersExample.createContext(new SimpleMeterRegistry());
        transfer = context.getBean(FileTransferPort.class);
        s3 = context.getBean(AmazonS3.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    private static String presign(String key, HttpMethod method) {
        // Presigned for bucket workflow-data, expiring 600000 ms (ten minutes) after the call. The
        // method must match the transfer: PUT for upload, GET for download.
        return s3.generatePresignedUrl("workflow-data", key, new Date(System.currentTimeMillis() + 600_000), method).toString();
    }

    /**
     * Runs one upload or download of url against local.bin and returns the IOExceptionUserMessage
     * it must throw. local.bin is never written in this class, so upload cases expect the URL
     * error rather than one about the local file.
     */
    private static IOExceptionUserMessage failedTransfer(String url, boolean upload) {
        List<FileTransferDescription> files =
                List.of(new FileTransferDescription(dir.resolve("local.bin").toString(), CloudDataPointerFactory.parse(url), null));
        return assertThrows(IOExceptionUserMessage.class,
                () -> { if (upload) transfer.uploadFiles(files, null); else transfer.downloadFiles(files, null); });
    }

    @Test
    void uploadsToAndDownloadsFromPresignedUrls() throws IOException {
        byte[] bytes = "presigned bytes".getBytes();
        Path local = Files.write(dir.resolve("upload.bin"), bytes);

        List<FileTransferDescription> uploaded = transfer.uploadFiles(List.of(new FileTransferDescription(
                local.toString(), CloudDataPointerFactory.parse(presign("https/file.bin", HttpMethod.PUT)), null)), null);

        assertNotNull(uploaded.get(0).etag);
        // Checks the stored object directly through AmazonS3, independent of the port's download.
        assertEquals("presigned bytes", s3.getObjectAsString("workflow-data", "https/file.bin"));

        Path downloadPath = dir.resolve("download.bin");
        List<FileTransferDescription> downloaded = transfer.downloadFiles(List.of(new FileTransferDescription(
                downloadPath.toString(), CloudDataPointerFactory.parse(presign("https/file.bin", HttpMethod.GET)), null)), null);

        assertArrayEquals(bytes, Files.readAllBytes(downloadPath));
        // The same object read back must report the etag that the upload returned.
        assertEquals(uploaded.get(0).etag, downloaded.get(0).etag);
    }

    @Test
    void refusesUrlsThatBreakTheRulesBeforeAnyRequest() {
        // Plain http is refused even though the host and port are the same ones the presigned URLs
        // use.
        assertTrue(failedTransfer("http://127.0.0.1:9191/workflow-data/file.bin", false).getMessage().contains("must use https"));

        String s3Url = "https://workflow-data.s3.eu-central-1.amazonaws.com/file.bin";
        // An https S3 host with no query lacks a signature. Adding only X-Amz-Algorithm gets past
        // that check and fails on encryption instead, so the expected messages fix the order of
        // the checks.
        assertTrue(failedTransfer(s3Url, true).getMessage().contains("must contain a signature"));
        assertTrue(failedTransfer(s3Url + "?X-Amz-Algorithm=AWS4-HMAC-SHA256", true).getMessage().contains("must request encryption"));
    }

    @Test
    void reportsAMissingFileWithTheSignatureMasked() {
        String url = presign("https/missing.bin", HttpMethod.GET);
        // The greedy match replaces the whole URL with the X-Amz-Signature value, so the message
        // can be searched for it.
        String signature = url.replaceAll(".*X-Amz-Signature=([^&]*).*", "$1");

        String message = failedTransfer(url, false).getMessage();

        assertTrue(message.startsWith("Did not find file at: https://127.0.0.1:9191/workflow-data/https/missing.bin?"), message);
        assertFalse(message.contains(signature), message);
    }
}
