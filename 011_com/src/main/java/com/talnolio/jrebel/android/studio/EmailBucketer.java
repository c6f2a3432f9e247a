package com.talnolio.jrebel.android.studio;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps an email address to a stable bucket from 0 to 999 by hashing it with SHA-1, so the same
 * address always lands in the same bucket.
 */
public class EmailBucketer<T> {
    private static final Logger log = LoggerFactory.getLogger(EmailBucketer.class);
    // number of A/B testing buckets
    private static final BigInteger BUCKET_COUNT = BigInteger.valueOf(1000L);

    /**
     * Bucket an email to a value between 0 and {@link #BUCKET_COUNT}
     * If some error occurs, it always returns the maximum value
     */
    public static int bucketOf(String email) {
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // A null email throws NullPointerException here; it is not caught below.
            final byte[] bytes = sha1.digest(email.getBytes("UTF-8"));
            // Signum 1 reads the digest as a non-negative number, so mod 1000 gives 0 to 999. For
            // example, a digest whose decimal value ends in 437 gives bucket 437.
            final BigInteger bigInt = new BigInteger(1, bytes);
            return bigInt.mod(BUCKET_COUNT).intValue();
        } catch (NoSuchAlgorithmException e) {
            log.debug("Failed to get ab-bucket for email due to NoSuchAlgorithm, using max= {}", Integer.valueOf(
                BUCKET_COUNT.intValue() - 1));
            // Both failure paths return 999, the highest bucket.
            return BUCKET_COUNT.intValue() - 1;
        } catch (UnsupportedEncodingException e) {
            log.debug("Failed to get ab-bucket for email due to UnsupportedEncoding, using max= {}", Integer.valueOf(
                BUCKET_COUNT.intValue() - 1));
            return BUCKET_COUNT.intValue() - 1;
        }
    }
}
