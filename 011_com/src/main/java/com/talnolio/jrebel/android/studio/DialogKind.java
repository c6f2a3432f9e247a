package com.talnolio.jrebel.android.studio;

/**
 * The dialog or notification that an activation is started from.
 */
public enum DialogKind {
    ACTIVATION_DIALOG,
    FIRST_TIME_ACTIVATION_DIALOG,
    LICENSE_EXPIRED_DIALOG,
    FREE_TRIAL_NOTIFICATION,
    TRIAL_RESET_NOTIFICATION
}
