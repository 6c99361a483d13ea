/*
 * Reports whether the process runs on EC2, which region to use and the instance id. Off EC2 it
 * falls back to a fixed default region and a null instance id.
 */
package com.valnorex.sky.adapters.workflow.executor;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.EC2MetadataUtils;

public class AwsInfo {
    private final static Regions DEFAULT_REGION = Regions.EU_CENTRAL_1;

    /**
     * Stays null until the first runningInsideEC2 call, then keeps that result so the region
     * lookup runs only once.
     */
    private Boolean isInsideEC2 = null;

    public Region getRegion() {
        if (runningInsideEC2()) {
            return Regions.getCurrentRegion();
        }

        return Region.getRegion(DEFAULT_REGION);
    }

    public boolean runningInsideEC2() {
        if (isInsideEC2 == null) {
            isInsideEC2 = Regions.getCurrentRegion() != null;
        }

        return isInsideEC2;
    }

    public String getInstanceId() {
        String instanceId = null;

        if (runningInsideEC2()) {
            instanceId = EC2MetadataUtils.getInstanceId();
        }

        return instanceId;
    }
}
