package com.talnolio.jrebel.android.studio;

import org.joda.time.DateTime;

/**
 * One trial period of a trial license.
 */
public class TrialRecord {

    public final DateTime start;
    public final DateTime end;

    public TrialRecord(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }
}
