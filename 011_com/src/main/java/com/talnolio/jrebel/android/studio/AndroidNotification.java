/*
 * Builds and shows IDE notifications under three channels, each a notification group with its own
 * display type. register() enters every channel with the notification bus. error2, info2 and
 * warning each start a builder with a fixed type; its channel defaults to the sticky balloon, and
 * its listener may be set or left null. show() first writes the title and content to the log at
 * the level that matches the type, then creates the notification in the chosen channel and sends
 * it to the project.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidNotification extends Notification {

    private static final Logger LOG = LoggerFactory.getLogger(AndroidNotification.class);

    public static void register() {
        for (NotificationChannel channel : NotificationChannel.values()) {
            // Each channel title is registered with its display type, so notifications later sent
            // under that title use it.
            Notifications.Bus.register(channel.title, channel.displayType);
        }
    }

    private AndroidNotification(String title, String content, NotificationType type,
                                NotificationChannel channel, NotificationListener listener) {
        // The channel title goes in as the group id; the notification's own title follows it.
        super(channel.title, title, content, type, listener);
    }

    public static AndroidNotificationBuilder error2(String title, String content) {
        return new AndroidNotificationBuilder(title, content, NotificationType.ERROR);
    }

    public static AndroidNotificationBuilder info2(String title, String content) {
        return new AndroidNotificationBuilder(title, content, NotificationType.INFORMATION);
    }

    public static AndroidNotificationBuilder warning(String title, String content) {
        return new AndroidNotificationBuilder(title, content, NotificationType.WARNING);
    }

    @Override
    public Icon getIcon() {
        // Every notification shows the run icon, whatever its type.
        return IdeTheme.INSTANCE.getRunIcon16();
    }

    public enum NotificationChannel {
        BALLOON("JRebel for Android", NotificationDisplayType.BALLOON),
        STICKY_BALLOON("JRebel for Android (Sticky)", NotificationDisplayType.STICKY_BALLOON),
        /**
         * With display type NONE, this channel shows no balloon.
         */
        LOG_MESSAGE("JRebel for Android (Log)", NotificationDisplayType.NONE);

        private final String title;

        private final NotificationDisplayType displayType;

        NotificationChannel(String title, NotificationDisplayType displayType) {
            this.title = title;
            this.displayType = displayType;
        }
    }

    public static class AndroidNotificationBuilder {

        private final String title;
        private final String content;
        private final NotificationType type;
        private NotificationChannel channel;
        private NotificationListener listener;

        private AndroidNotificationBuilder(String title, String content, NotificationType type) {
            this.title = title;
            this.content = content;
            this.type = type;
            // Without setChannel, a notification appears as a sticky balloon.
            this.channel = NotificationChannel.STICKY_BALLOON;
        }

        public AndroidNotificationBuilder setChannel(NotificationChannel channel) {
            this.channel = channel;
            return this;
        }

        public AndroidNotificationBuilder setListener(NotificationListener listener) {
            this.listener = listener;
            return this;
        }

        public void show(Project project) {
            // Only the three factories create builders, so type is always ERROR, INFORMATION or
            // WARNING, and one branch always logs before the notification is shown.
            switch (type) {
                case INFORMATION:
                    LOG.info("Showing notification:\n{}\n{}", title, content);
                    break;
                case WARNING:
                    LOG.warn("Showing notification:\n{}\n{}", title, content);
                    break;
                case ERROR:
                    LOG.error("Showing notification:\n{}\n{}", title, content);
                    break;
            }
            new AndroidNotification(title, content, type, channel, listener).notify(project);
        }
    }
}
