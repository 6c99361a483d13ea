/*
 * Checks strings as remote URLs: one yes/no test and one validation that throws.
 */
package com.valnorex.sky.workflow.executor.transfer;

public interface UrlValidatorPort {
    boolean isResourceLocation(String url);

    void validateUrl(String potentialUrl) throws InvalidUrlException;
}
