/*
 * Assigns an e-mail address to one of 1000 A/B test buckets by hashing it, so the same address
 * always lands in the same bucket. The bucket is computed on the first getBucket call and cached
 * on the instance.
 */
package com.talnolio.jrebel.android;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbTestBucket {
    private static final Logger log = LoggerFactory.getLogger(AbTestBucket.class);
    /**
     * Sets the bucket range to 0..999; the fallback bucket is derived from it as 999.
     */
    private static final BigInteger bucketCount = BigInteger.valueOf(1000);

    private final String email;
    /**
     * Stays null until the first getBucket call fills it.
     */
    private Integer bucket;

    public AbTestBucket(String email) {
        this.email = email;
    }

    /**
     * Synchronized so concurrent first calls compute and log the bucket only once.
     */
    public final synchronized int getBucket() {
        if (bucket == null) {
            bucket = computeBucket(email);
            log.debug("AB-Test bucket: {}", bucket);
        }
        return bucket;
    }

    private static int computeBucket(String email) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Signum 1 reads the SHA-1 digest as a non-negative number, so the remainder below is
            // never negative; e.g. a digest value of 123456 gives bucket 456.
            BigInteger bigInt = new BigInteger(1, md.digest(email.getBytes("UTF-8")));
            return bigInt.mod(bucketCount).intValue();
        } catch (NoSuchAlgorithmException e) {
            // Hashing failures do not propagate; the address goes to the last bucket instead.
            log.debug("Failed to get ab-bucket for email due to NoSuchAlgorithm, using max= {}", bucketCount.intValue() - 1);
            return bucketCount.intValue() - 1;
        } catch (UnsupportedEncodingException e) {
            log.debug("Failed to get ab-bucket for email due to UnsupportedEncoding, using max= {}", bucketCount.intValue() - 1);
            return bucketCount.intValue() - 1;
        }
    }
}
