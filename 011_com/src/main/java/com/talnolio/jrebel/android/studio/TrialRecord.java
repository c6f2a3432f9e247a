package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;
import com.zt.jrebel.android.version.JRebelVersion;

import org.joda.time.DateTime;

/**
 * One trial period of a trial license, and the terms it was given with.
 */
public class TrialRecord {

    public static final TrialSettings DEFAULT_SETTINGS = new TrialSettings();

    /** Every user may get the notifications; the user id is the A/B bucket that jrebel.android.forceAbBucket forces, else 0. */
    public static final TrialSettings.TrialSettingsProvider trialSettingsProvider = new TrialSettings.TrialSettingsProvider() {
        public JRebelVersion getMinimumFirstVersion() {
            return new JRebelVersion("0.0.0", "");
        }

        public int getUserId() {
            Integer bucket = StudioArgumentsFactory.fromSystemProperties().forceAbBucket();
            return bucket == null ? 0 : bucket;
        }
    };

    public final DateTime start;
    public final DateTime end;
    public final TrialSettings settings;

    public TrialRecord(DateTime start, DateTime end, TrialSettings settings) {
        this.start = start;
        this.end = end;
        this.settings = settings;
    }
}
