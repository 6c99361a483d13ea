/*
 * Unit tests for UrlValidatorAdapter, built directly without a Spring context. They check which
 * strings count as resource locations, and which URLs validateUrl refuses and with what reason.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.valnorex.sky.workflow.executor.transfer.InvalidUrlException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UrlValidatorAdapterTest {
    private final UrlValidatorAdapter validator = new UrlValidatorAdapter();

    @Test
    void isResourceLocationAcceptsOnlyALetterThenLettersOrDigitsBeforeTheSeparator() {
        assertTrue(validator.isResourceLocation("s3://bucket/key"));
        assertTrue(validator.isResourceLocation("https://example.com/file?x=1"));
        assertFalse(validator.isResourceLocation("bucket/key"));
        // A leading digit or a hyphen in the scheme is refused, though
        // CloudDataPointerFactory.parse would still split such strings at "://".
        assertFalse(validator.isResourceLocation("3s://bucket/key"));
        assertFalse(validator.isResourceLocation("my-s3://bucket/key"));
    }

    @Test
    void validateUrlRejectsAnS3UrlWithoutKeyAndANonUrlWithTheReason() {
        assertDoesNotThrow(() -> validator.validateUrl("s3://bucket/dir/key.txt"));

        // A bucket with no key, for which CloudDataPointerFactory.parse gives key null, must be
        // refused.
        InvalidUrlException noKey = assertThrows(InvalidUrlException.class, () -> validator.validateUrl("s3://bucket"));
        assertTrue(noKey.getMessage().contains("is missing a key name"), noKey.getMessage());

        InvalidUrlException notUrl = assertThrows(InvalidUrlException.class, () -> validator.validateUrl("just some words"));
        assertTrue(notUrl.getMessage().contains("is not a valid URL"), notUrl.getMessage());
        // "no scheme" is the wording CloudDataPointerFactory.parse uses for a string without
        // "://".
        assertTrue(notUrl.getMessage().contains("no scheme"), notUrl.getMessage());
    }
}
