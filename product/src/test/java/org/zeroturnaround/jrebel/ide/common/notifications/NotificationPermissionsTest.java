package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NotificationPermissionsTest {

  @Test
  void blockCommandBlocksItsTypeAndTheTypesItCovers() {
    assertFalse(NotificationPermissions.isBlockCommand("openSettings"));
    assertTrue(NotificationPermissions.isBlockCommand(NotificationType.SYNC_RESULT_FAIL.command));
    NotificationPermissions.blockNotificationByCommand(NotificationType.SYNC_RESULT_FAIL.command);
    assertTrue(NotificationPermissions.isBlockedNotification(NotificationType.SYNC_RESULT_FAIL));
    assertTrue(NotificationPermissions.isBlockedNotification(NotificationType.SYNC_RESULT_SUCCESS));
    assertFalse(NotificationPermissions.isBlockedNotification(NotificationType.CONFIGURE_JREBEL));
    assertEquals(Boolean.TRUE, NotificationPermissions.getBlockedNotificationMetrics().get(NotificationType.SYNC_RESULT_SUCCESS.metricsKey));
  }
}
