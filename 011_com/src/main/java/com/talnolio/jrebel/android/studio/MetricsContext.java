/*
 * Names MetricsBackend under a second type without adding any methods.
 */
package com.talnolio.jrebel.android.studio;

public interface MetricsContext extends MetricsBackend {
}
