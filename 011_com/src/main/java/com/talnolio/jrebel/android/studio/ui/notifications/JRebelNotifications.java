/*
 * Notification callbacks for legacy, trial, expired, activation and update messages; the two
 * legacy methods are deprecated.
 */
package com.talnolio.jrebel.android.studio.ui.notifications;

import org.joda.time.DateTime;

public interface JRebelNotifications {
    
    @Deprecated
    void showLegacyNotification();

    @Deprecated
    void showLegacyNotificationData(DateTime trialExpiryDate);

    void showTrialNotification();

    void showExpiredNotification();

    void showActivationNotification();

    void showUpdateNotification();
}
