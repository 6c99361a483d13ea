package com.valnorex.sky.adapters.workflow.executor;

import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.InvalidUrlException;
import com.valnorex.sky.workflow.executor.transfer.UrlValidatorPort;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The caller's part, as a short example: builds the Spring context, validates the remote URL,
 * uploads the local file to it, downloads it back to the second path and prints both etags.
 * <p>
 * Arguments: remote URL, local file, download path.
 */
public class AdaptersExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = createContext(new SimpleMeterRegistry())) {
            // Validation comes before parse, so a bad URL gets the validator's reason, not parse's
            // IllegalArgumentException.
            try {
                context.getBean(UrlValidatorPort.class).validateUrl(args[0]);
            } catch (InvalidUrlException e) {
                System.err.println(e.getMessage());
                // System.exit ends the JVM at once, so the try-with-resources close does not run.
                System.exit(2);
            }

            FileTransferPort transfer = context.getBean(FileTransferPort.class);
            CloudDataPointer remotePath = CloudDataPointerFactory.parse(args[0]);

            List<FileTransferDescription> uploaded =
                    transfer.uploadFiles(List.of(new FileTransferDescription(args[1], remotePath, null)), null);
            // One file in gives one description out, so get(0) is that file.
            System.out.println("Uploaded " + args[1] + ", etag: " + uploaded.get(0).etag);

            List<FileTransferDescription> downloaded =
                    transfer.downloadFiles(List.of(new FileTransferDescription(args[2], remotePath, null)), null);
            System.out.println("Downloaded " + args[2] + ", etag: " + downloaded.get(0).etag);
        }
    }

    /**
     * The context as a caller builds it: AdaptersWorkflowExecutorConfig plus an ApplicationMetricService bean.
     */
    public static AnnotationConfigApplicationContext createContext(MeterRegistry registry) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(AdaptersWorkflowExecutorConfig.class);
        // Registered before refresh, so the beans built at refresh can be given it. Tests pass
        // their own registry here to read the timings.
        context.registerBean(ApplicationMetricService.class, () -> new ApplicationMetricService(registry));
        context.refresh();
        return context;
    }
}
