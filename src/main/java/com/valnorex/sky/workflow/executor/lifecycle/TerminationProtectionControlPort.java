package com.valnorex.sky.workflow.executor.lifecycle;

/**
 * The flag is set outright, not toggled: true protects, false lifts the protection.
 */
public interface TerminationProtectionControlPort {
    /**
     * Allows this instance to be terminated by the auto-scaler, or not.
     */
    void setTerminationProtection(boolean protect);
}
