package com.talnolio.jrebel.android.studio;

/**
 * The terms a trial period was given with.
 */
public class TrialSettings {

    /** Whether a trial kept with the given settings may still be extended: only while it has these terms. */
    public boolean isExtensionAllowed(TrialSettings settings) {
        return this == settings;
    }
}
