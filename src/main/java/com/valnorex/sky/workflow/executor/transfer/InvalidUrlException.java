/*
 * Checked exception that UrlValidatorPort.validateUrl throws to refuse a URL, with the reason in
 * its message.
 */
package com.valnorex.sky.workflow.executor.transfer;

public class InvalidUrlException extends Exception {
    public InvalidUrlException(String message) {
        super(message);
    }

    public InvalidUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
