package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

class HybrisRebelXmlExclusionNotifierTest {

  @Test
  void warnsOnceARun() throws Exception {
    Map<String, String> values = new HashMap<>();
    IdeInstance.setInstance(new IdeInstance(new IdeStorage() {
      public String getString(String key) {
        return values.get(key);
      }

      public void setString(String key, String value) {
        values.put(key, value);
      }
    }) {
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    });
    BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    UserNotifications.getInstance().addUserNotificationRenderer((source, notification) -> {
      if (notification.getMessage(false).contains("Hybris")) shown.add(notification.getMessage(false));
    });

    HybrisRebelXmlExclusionNotifier.showNotificationAndConsoleLog();
    HybrisRebelXmlExclusionNotifier.showNotificationAndConsoleLog();

    assertEquals("JRebel Hybris setup", shown.poll(10, TimeUnit.SECONDS));
    assertNull(shown.poll(300, TimeUnit.MILLISECONDS));
    assertEquals("1", values.get("ide.hybris-rebel-xml-exclusion-notification-nr-times-shown"));
  }
}
