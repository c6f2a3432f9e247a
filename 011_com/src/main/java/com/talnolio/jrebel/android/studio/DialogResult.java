/*
 * Three outcomes a dialog can end with: cancel, run, or apply changes.
 */
package com.talnolio.jrebel.android.studio;

public enum DialogResult {
    CANCEL,
    RUN,
    APPLY_CHANGES
}
