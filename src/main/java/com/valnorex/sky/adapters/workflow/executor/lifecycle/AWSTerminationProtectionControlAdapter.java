package com.valnorex.sky.adapters.workflow.executor.lifecycle;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.valnorex.sky.adapters.workflow.executor.AwsInfo;
import com.valnorex.sky.workflow.executor.lifecycle.TerminationProtectionControlPort;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Turns scale-in protection for this instance on or off in its auto-scaling group. Outside EC2 it
 * only logs.
 */
@Component
public class AWSTerminationProtectionControlAdapter implements TerminationProtectionControlPort {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(AWSTerminationProtectionControlAdapter.class);

    private final AmazonAutoScaling autoScalingClient;
    private final AwsInfo awsInfo;
    /**
     * These two fields are set only by setup() and only on EC2. Off EC2 they stay null, which is
     * never a problem because every use is guarded by runningInsideEC2().
     */
    private String instanceId;
    private String groupName;

    @Autowired
    public AWSTerminationProtectionControlAdapter(AmazonAutoScaling autoScalingClient, AwsInfo awsInfo) {
        this.autoScalingClient = autoScalingClient;
        this.awsInfo = awsInfo;
    }

    /**
     * If on EC2 instance, looks up autoscaling group name for this current instance
     * <p>
     * If not on EC2 instance, does nothing
     */
    @PostConstruct
    public void setup() {

        if (awsInfo.runningInsideEC2()) {
            instanceId = awsInfo.getInstanceId();

            LOGGER.info(String.format("Getting auto-scaling-group name for instance: '%s'", instanceId));

            DescribeAutoScalingInstancesResult autoScalingDescription =
                    autoScalingClient.describeAutoScalingInstances(new DescribeAutoScalingInstancesRequest().withInstanceIds(instanceId));

            // An instance that belongs to no auto-scaling group gets an empty list back. Failing
            // here stops startup instead of failing at the first protection change.
            if (autoScalingDescription.getAutoScalingInstances().isEmpty()) {
                throw new RuntimeException("Failed to get auto-scaling description for instance: " + instanceId +
                        " with autoscaling description: " + autoScalingDescription);
            }

            // Only one instance id was requested, so the first entry is this instance.
            AutoScalingInstanceDetails details = autoScalingDescription.getAutoScalingInstances().get(0);
            groupName = details.getAutoScalingGroupName();
            Assert.notNull(groupName, String.format("Got autoscaling group name for instance %s in response from AWS, but it was null", instanceId));

            LOGGER.info(String.format("Got auto-scaling-group name: '%s'", groupName));
        }
    }

    /**
     * If on EC2 instance, allows this EC2 instance to be terminated or not by AWS auto-scaler
     * <p>
     * If not on EC2 instance, does nothing
     */
    public void setTerminationProtection(boolean protect) {

        String onoff = protect ? "on" : "off";
        if (awsInfo.runningInsideEC2()) {
            // Needs instanceId and groupName from setup(), which runs at @PostConstruct before
            // this bean can be used.
            autoScalingClient.setInstanceProtection(new SetInstanceProtectionRequest()
                    .withInstanceIds(instanceId)
                    .withAutoScalingGroupName(groupName)
                    .withProtectedFromScaleIn(protect));

            // Logged after the call, so an SDK exception skips this message.
            LOGGER.info(String.format("Turning instance protection %s for instance: '%s'", onoff, instanceId));
        } else {
            LOGGER.info(String.format("Instance protection is not turned %s because service is not running on EC2 instance.", onoff));
        }
    }
}
