package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Bootstrap;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseNotificationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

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
}
