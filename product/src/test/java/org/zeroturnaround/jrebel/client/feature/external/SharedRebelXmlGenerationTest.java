package org.zeroturnaround.jrebel.client.feature.external;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

class SharedRebelXmlGenerationTest {

  static class Module extends IdeModule {
    public IdeStorage storage() {
      return null;
    }

    public boolean isJRebelEnabled() {
      return true;
    }

    public boolean isRemoteServerSupportEnabled() {
      return false;
    }

    public void disableRemoteServerSupport() {
    }

    public String getName() {
      return "web";
    }
  }

  @Test
  void convertSummaryIsShownAsSuccessOrFailure() throws Exception {
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    UserNotifications.getInstance().addUserNotificationRenderer((source, notification) -> shown.add(notification));
    List<Module> converted = Collections.singletonList(new Module());

    SharedRebelXmlGeneration.notifyIdeConvertSummary(converted, 0);
    assertEquals(Level.ERROR, shown.poll(5, TimeUnit.SECONDS).getLevel());
    SharedRebelXmlGeneration.notifyExternalConvertSummary(converted, 1);
    assertEquals(Level.INFO, shown.poll(5, TimeUnit.SECONDS).getLevel());
  }
}
