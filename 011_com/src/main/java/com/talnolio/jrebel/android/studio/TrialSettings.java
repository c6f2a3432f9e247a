package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

/**
 * The terms a trial period was given with.
 */
public class TrialSettings {

    /** Whether a trial kept with the given settings may still be extended: only while it has these terms. */
    public boolean isExtensionAllowed(TrialSettings settings) {
        return this == settings;
    }

    /** Who gets the trial extension notifications: users whose first installed version is at least the minimum. */
    public interface TrialSettingsProvider {
        JRebelVersion getMinimumFirstVersion();

        int getUserId();
    }
}
