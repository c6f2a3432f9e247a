package com.talnolio.jrebel.android.studio;

/**
 * Names a feature flag and decides whether it is enabled for the given options.
 *
 */
interface FeatureFlagRule<T extends Toggleable> {
    String getFlagName();
    boolean isEnabled(T options);
}
