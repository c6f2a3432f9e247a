package com.talnolio.jrebel.android;

/**
 * What reading a license needs besides its bytes: the metrics file and the public key.
 */
public final class LicenseContext {
    public final FileSource2 metrics;
    public final KeyProvider keys;

    public LicenseContext(FileSource2 metrics, KeyProvider keys) {
        this.metrics = metrics;
        this.keys = keys;
    }

    public DateStamp currentTime() {
        return DateStamp.now();
    }
}
