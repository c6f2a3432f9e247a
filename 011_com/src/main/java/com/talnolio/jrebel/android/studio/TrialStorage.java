package com.talnolio.jrebel.android.studio;

import java.io.IOException;

/**
 * Keeps the records of the trial periods of a trial license.
 */
public interface TrialStorage {

    /**
     * @param validDays the length of the trial
     * @return the last trial period, started now when none is kept yet
     */
    TrialRecord getRecord(int validDays) throws IOException;

    void saveRecord(TrialRecord record) throws IOException;

    /** Whether trials are kept on this machine at all. */
    boolean isEnabled();
}
