package com.talnolio.jrebel.android.studio;

/**
 * Tells that no service runs to apply the changes to, so the app is to be started with JRebel for Android: a balloon
 * in the IDE's frame.
 */
public class Notifier {
  public static void show(String title) {
    AndroidNotification.
        info2(title, "No running service to apply the changes to. Start the app with <b>Run with " + title + "</b>.").
        setChannel(AndroidNotification.NotificationChannel.BALLOON).
        show(null);
  }
}
