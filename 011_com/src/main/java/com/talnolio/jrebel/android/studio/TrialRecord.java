package com.talnolio.jrebel.android.studio;

import org.joda.time.DateTime;

/**
 * One trial period of a trial license, and the terms it was given with.
 */
public class TrialRecord {

    public static final TrialSettings DEFAULT_SETTINGS = new TrialSettings();

    public final DateTime start;
    public final DateTime end;
    public final TrialSettings settings;

    public TrialRecord(DateTime start, DateTime end, TrialSettings settings) {
        this.start = start;
        this.end = end;
        this.settings = settings;
    }
}
