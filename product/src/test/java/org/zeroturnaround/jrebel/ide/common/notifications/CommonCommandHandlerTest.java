package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommonCommandHandlerTest {

  @Test
  void offlineSeatLinkFailsWithABalloonWhenNoLicenceServerGivesOne() throws Exception {
    BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    UserNotifications.getInstance().addUserNotificationRenderer((source, notification) -> {
      if (notification.getLevel() == Level.ERROR) shown.add(notification.getMessage(false));
    });

    assertTrue(CommonCommandHandler.handle("#prolongOfflineSeat"));
    assertEquals("JRebel offline license failed", shown.poll(30, TimeUnit.SECONDS));
    assertFalse(CommonCommandHandler.handle("openProjectListPage"));
  }
}
