/*
 * Provides two URL checks. The first is a purely syntactic test that a string starts with a scheme
 * followed by "://". The second parses the string through CloudDataPointerFactory and rejects
 * strings it cannot parse, as well as S3 pointers with no bucket or key. isResourceLocation never
 * looks past the scheme, so it accepts strings that validateUrl may still reject.
 */
package com.valnorex.sky.adapters.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.transfer.InvalidUrlException;
import com.valnorex.sky.workflow.executor.transfer.UrlValidatorPort;

import org.springframework.stereotype.Component;

@Component
public class UrlValidatorAdapter implements UrlValidatorPort {
    @Override
    public boolean isResourceLocation(String url) {
        // Only the first "://" counts; a missing one (-1) or one at the very start ("://x", index
        // 0) gives false.
        int index = url.indexOf("://");

        if (index <= 0) {
            return false;
        }

        String protocol = url.substring(0, index).toLowerCase();
        for (int i = 0; i < protocol.length(); i++) {
            boolean loweredLetter;
            boolean digit;
            {
                char c = protocol.charAt(i);
                loweredLetter = 'a' <= c && c <= 'z';
                digit = Character.isDigit(c);
            }

            if (i == 0) {
                if (! loweredLetter) {
                    return false;
                }
            } else {
                if (! (loweredLetter || digit)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void validateUrl(String potentialUrl)
            throws InvalidUrlException
    {
        CloudDataPointer cloudDataPointer;

        try {
            cloudDataPointer =
                CloudDataPointerFactory.parse(potentialUrl);
        } catch (IllegalArgumentException e) {
            throw new InvalidUrlException(
                "The string is not a valid URL. "
                    + "String: " + potentialUrl + ". "
                    + "Validation message: " + e.getMessage(),
                e);
        }

        // Any pointer that parses and is not S3 is accepted with no further checks.
        if (cloudDataPointer instanceof S3DataPointer) {
            validateS3Url((S3DataPointer) cloudDataPointer);
        }
    }

    private void validateS3Url(S3DataPointer s3DataPointer)
        throws InvalidUrlException
    {
        String bucketName = s3DataPointer.getBucket();
        // Only null is checked here, for both the bucket and the key.
        if (bucketName == null) {
            throw new InvalidUrlException(
                "S3 URL (" + s3DataPointer.toString() + ") "
                    + "is missing a bucket name");
        }

        String keyName = s3DataPointer.getKey();
        if (keyName == null) {
            throw new InvalidUrlException(
                "S3 URL (" + s3DataPointer.toString() + ") "
                    + "is missing a key name");
        }
    }
}
