package com.talnolio.jrebel.android;

/**
 * How an evaluation license expires.
 */
public enum ExpiryStatus {
    VALID_DAYS,
    LEGACY,
    FIXED_DATE
}
