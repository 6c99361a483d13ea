package com.valnorex.sky.workflow.executor.transfer;

import java.io.IOException;

/**
 * An IOException whose message is meant for the user.
 */
public class IOExceptionUserMessage extends IOException {
    /**
     * The message reaches the user as is, so a presigned URL in it must be masked first.
     */
    public IOExceptionUserMessage(String message) {
        super(message);
    }

    public IOExceptionUserMessage(String message, Throwable cause) {
        super(message, cause);
    }
}
