package com.valnorex.sky.utilities.url;

/**
 * The location of a remote file; {@link #toString()} gives its URL.
 */
public abstract class CloudDataPointer {
    /**
     * Abstract, so every subclass must give its own URL form.
     */
    @Override
    public abstract String toString();
}
