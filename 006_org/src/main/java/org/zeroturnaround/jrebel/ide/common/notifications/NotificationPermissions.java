package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The notifications the user blocked (the {@link NotificationType} block commands of "don't show again" links), kept
 * in the preferences.
 */
public final class NotificationPermissions {

  private static final String KEY_BLOCKED = "blocked-notifications";

  private NotificationPermissions() {
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return NotificationType.isBlockCommand(command);
  }

  public static synchronized void blockNotificationByCommand(@NotNull String command) {
    NotificationType type = NotificationType.getTypeForCommand(command);
    if (type != null) {
      Set<String> blocked = getBlockedIds();
      blocked.addAll(type.getBlockedIds());
      preference().setValue(String.join(",", blocked));
    }
  }

  public static boolean isBlockedNotification(@NotNull NotificationType type) {
    return getBlockedIds().contains(type.id);
  }

  /** For each notification type, its metrics key and whether the user blocked it. */
  public static Map<String, Object> getBlockedNotificationMetrics() {
    Set<String> blocked = getBlockedIds();
    Map<String, Object> metrics = new LinkedHashMap<>();
    for (NotificationType type : NotificationType.values()) {
      metrics.put(type.metricsKey, blocked.contains(type.id));
    }
    return metrics;
  }

  private static Set<String> getBlockedIds() {
    String value = preference().getValue();
    Set<String> ids = new LinkedHashSet<>();
    if (value != null && !value.isEmpty()) {
      ids.addAll(Arrays.asList(value.split(",")));
    }
    return ids;
  }

  private static StringPreference preference() {
    return PreferencesWrapper.getInstance().getStringPref(KEY_BLOCKED, null);
  }
}
