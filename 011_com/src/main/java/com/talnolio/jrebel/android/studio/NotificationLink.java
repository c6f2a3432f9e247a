/*
 * Maps each notification action to a fixed URL, built once per constant, for example
 * TRIAL_RESET_START_TRIAL becomes jrebel:start-trial-reset-notification.
 */
package com.talnolio.jrebel.android.studio;

public enum NotificationLink {
    TRIAL_AVAILABLE_START_TRIAL("start-trial-free-notification"),
    TRIAL_RESET_START_TRIAL("start-trial-reset-notification"),
    TRIAL_EXTENSION_LEARN_MORE("trial-extension-learn-more");

    private final JRebelUrl url;

    NotificationLink(String urlChunk) {
        url = JRebelUrl.newBuilder().addPath(urlChunk).build();
    }

    public JRebelUrl getUrl() {
        return url;
    }

}
