/*
 * Declares a named, closeable sink for contributed properties and logged errors.
 */
package com.talnolio.jrebel.android.studio;

import java.io.Closeable;

public interface MetricsReporter extends Closeable {
    String getName();

    void report(PropertiesContributor... properties);

    void logError(String message, Throwable throwable);
}
