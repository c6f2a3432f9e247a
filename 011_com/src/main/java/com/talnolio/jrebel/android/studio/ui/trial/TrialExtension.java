/*
 * Trial hook: refreshTrial runs on project open, and isTrialActive reports the trial state.
 */
package com.talnolio.jrebel.android.studio.ui.trial;

public interface TrialExtension {
    void refreshTrial();
    boolean isTrialActive();
}
