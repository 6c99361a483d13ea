/*
 * Runs the termination-protection port through the full Spring context in two settings. With EC2
 * metadata lookups enabled, it expects the region and instance id from the metadata endpoint and a
 * protection change in the Auto Scaling group. With lookups off, it expects no change. Both tests
 * read the flag back through the context's own AmazonAutoScaling bean for the same instance, so
 * the group state they check is shared between them.
 */
package com.valnorex.sky.adapters.workflow.executor.lifecycle;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.valnorex.sky.adapters.workflow.executor.AdaptersExample;
import com.valnorex.sky.adapters.workflow.executor.AwsInfo;
import com.valnorex.sky.workflow.executor.lifecycle.TerminationProtectionControlPort;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Termination protection through the context as a caller builds it, against
 * stubs/Ec2AutoScalingStandIn.java, whose one instance is in region eu-west-1.
 */
class TerminationProtectionTest {
    /**
     * AWS SDK system property. The value "true" turns off instance metadata lookups, which the
     * second test expects to be in effect.
     */
    private static final String DISABLE_METADATA = "com.amazonaws.sdk.disableEc2Metadata";
    private static final String STAND_IN_INSTANCE_ID = "i-0123456789abcdef0";

    /**
     * Reads the instance's ProtectedFromScaleIn flag. get(0) fails if the group reports no
     * instance, and the Boolean is unboxed on return.
     */
    private static boolean isProtected(AnnotationConfigApplicationContext context) {
        return context.getBean(AmazonAutoScaling.class)
                .describeAutoScalingInstances(new DescribeAutoScalingInstancesRequest().withInstanceIds(STAND_IN_INSTANCE_ID))
                .getAutoScalingInstances().get(0).getProtectedFromScaleIn();
    }

    @Test
    void onEc2SetsTheInstanceProtectionInItsGroup() {
        // Lookups are enabled only for this test. The finally block sets "true" whatever the value
        // was before, so the other test afterwards sees lookups off.
        System.setProperty(DISABLE_METADATA, "false");
        try (AnnotationConfigApplicationContext context = AdaptersExample.createContext(new SimpleMeterRegistry())) {
            AwsInfo awsInfo = context.getBean(AwsInfo.class);
            assertEquals("eu-west-1", awsInfo.getRegion().getName());
            assertEquals(STAND_IN_INSTANCE_ID, awsInfo.getInstanceId());

            TerminationProtectionControlPort port = context.getBean(TerminationProtectionControlPort.class);
            port.setTerminationProtection(true);
            assertTrue(isProtected(context));
            port.setTerminationProtection(false);
            assertFalse(isProtected(context));
        } finally {
            System.setProperty(DISABLE_METADATA, "true");
        }
    }

    @Test
    void offEc2ChangesNothing() {
        try (AnnotationConfigApplicationContext context = AdaptersExample.createContext(new SimpleMeterRegistry())) {
            AwsInfo awsInfo = context.getBean(AwsInfo.class);
            assertEquals("eu-central-1", awsInfo.getRegion().getName());
            assertNull(awsInfo.getInstanceId());

            context.getBean(TerminationProtectionControlPort.class).setTerminationProtection(true);
            // The value false shows the call never reached the group. It also needs the flag to
            // have ended false in any earlier test, as the first test leaves it.
            assertFalse(isProtected(context));
        }
    }
}
