package com.talnolio.jrebel.android.studio.ui.notifications;

import com.talnolio.jrebel.android.studio.TrialExpiry;

public interface JRebelNotifications {
    
    @Deprecated
    void showLegacyNotification();

    @Deprecated
    void showLegacyNotificationData(TrialExpiry info);

    void showTrialNotification();

    void showExpiredNotification();

    void showActivationNotification();

    void showUpdateNotification();
}
