/*
 * Declares reporting calls for the license, license failures and changes, the version, activation,
 * errors, exceptions, named events and stopping, plus flush. Because it extends Closeable,
 * implementations can be closed with try-with-resources.
 */
package com.zt.jrebel.android.metrics;

import com.talnolio.jrebel.android.License;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.Closeable;

/**
 * Abstraction to collect metrics.
 */
public interface Metrics extends Closeable {
    void reportLicense(License license);

    void reportVersion(JRebelVersion version);

    void flush();

    void reportLicenseFailure(License license);

    void reportLicenseChange(License oldLicense, License newLicense);

    void reportStop();

    void reportActivation(boolean r, boolean auto, String text);

    void reportError(String message, Throwable error);

    void reportException(Throwable e);

    void reportEvent(String event);
}
