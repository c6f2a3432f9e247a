package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Bootstrap;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseNotificationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ApplicationComponentsTest {

  @Test
  void debuggerPluginInstallsTheWrappedVirtualMachineManager() throws Exception {
    IdeaHost.openProject("app");
    assertNotEquals("com.sun.tools.jdi.VirtualMachineManagerImpl", Bootstrap.virtualMachineManager().getClass().getName());
  }

  @Test
  void withoutLicenseTheHourlyCheckOffersActivation() throws Exception {
    IdeaHost.openProject("app");
    LicenseNotificationComponent.getInstance().startOrStopNotifications(JRebelSettingsComponent.getInstance().getState());
    assertTrue(IdeaHost.balloonShown("Activate your license"));
  }

  @Test
  void aTriggerScheduledWhileTheWorkerGoesToWaitRuns() throws Exception {
    final CountDownLatch checked = new CountDownLatch(1);
    final CountDownLatch scheduled = new CountDownLatch(1);
    final AtomicInteger runs = new AtomicInteger();
    TriggerBuffer buffer = new TriggerBuffer(new TriggerAction() {
      @Override
      protected boolean getScheduled() {
        boolean value = super.getScheduled();
        // the worker's check after the first run: the next trigger is scheduled before the worker waits
        if (Thread.currentThread().getName().startsWith("TriggerJob-") && runs.get() == 1 && checked.getCount() == 1) {
          checked.countDown();
          try {
            scheduled.await(200, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {
            // ends the wait
          }
        }
        return value;
      }

      @Override
      public void onTrigger() {
        runs.incrementAndGet();
      }
    }, 10);
    buffer.scheduleTrigger();
    assertTrue(checked.await(5, TimeUnit.SECONDS));
    buffer.scheduleTrigger();
    scheduled.countDown();
    for (int i = 0; i < 100 && runs.get() < 2; i++) {
      Thread.sleep(50);
    }
    assertEquals(2, runs.get());
    buffer.halt();
  }
}
