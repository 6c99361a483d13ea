/*
 * Spring configuration that builds the AWS clients and the HTTP transport used by the workflow
 * executor's transfer adapters, and scans its own package for more components. Both AWS clients
 * use one credentials chain. The S3 client feeds the TransferManager, and the Auto Scaling client
 * gets its region from the AwsInfo bean.
 */
package com.valnorex.sky.adapters.workflow.executor;

import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.valnorex.sky.adapters.workflow.executor.transfer.URLFileTransferUtil;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class AdaptersWorkflowExecutorConfig {
    @Bean
    public AWSCredentialsProviderChain awsCredentialsProviderChain() {
        return new DefaultAWSCredentialsProviderChain();
    }

    /**
     * The region comes from AwsInfo, so outside EC2 this client targets the fixed default region.
     * Spring calls shutdown on it when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public AmazonAutoScaling amazonAutoScalingClient(AwsInfo awsInfo) {
        return AmazonAutoScalingClientBuilder.standard()
                .withCredentials(awsCredentialsProviderChain())
                .withRegion(awsInfo.getRegion().getName())
                .build();
    }

    @Bean(destroyMethod = "shutdownNow")
    public TransferManager transferManager() {

        return TransferManagerBuilder.standard()
                .withS3Client(amazonS3Client())
                .build();
    }

    @Bean(destroyMethod = "shutdown")
    public AmazonS3 amazonS3Client() {
        // No region is set here, so the builder resolves one from its default provider chain.
        return AmazonS3ClientBuilder.standard()
                .withCredentials(awsCredentialsProviderChain())
                .enableForceGlobalBucketAccess() // so that we can access buckets in regions other than the default one
                .build();
    }

    @Bean
    public URLFileTransferUtil urlFileTransferUtil(ApplicationMetricService metrics, ApacheHttpTransport apacheHttpTransport) {
        return new URLFileTransferUtil(apacheHttpTransport.createRequestFactory());
    }

    @Bean
    public ApacheHttpTransport apacheHttpTransport() {
        return new ApacheHttpTransport(DefaultContentTypeHttpClient.newHttpClient());
    }

    @Bean
    public AwsInfo awsInfo() {
        return new AwsInfo();
    }
}
