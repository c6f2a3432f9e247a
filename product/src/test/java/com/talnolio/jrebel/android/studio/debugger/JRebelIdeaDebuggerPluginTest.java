package com.talnolio.jrebel.android.studio.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.application.Application;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jrebel.android.studio.StudioHost;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JRebelIdeaDebuggerPluginTest {

  @Test
  void installsTheWrappedVirtualMachineManager() throws Exception {
    String home = Files.createTempDirectory("jra-home").toString();
    System.setProperty("jrebelAndroidHomeDir", home);
    Field vmm = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
    vmm.setAccessible(true);
    Object before = vmm.get(null);
    Configuration configuration = Configuration.getInstance();
    try {
      Application application = StudioHost.application();
      assertNotNull(application.getComponent(JRebelIdeaDebuggerPlugin.class));
      assertTrue(String.valueOf(vmm.get(null)).startsWith("com.talnolio.jdi.JRVirtualMachineManager"));
      assertEquals(288230376151711744L, Configuration.getInstance().ideIdentificationAsCode());
      assertTrue(new java.io.File(home, "logs").isDirectory());
    } finally {
      vmm.set(null, before);
      Configuration.setInstance(configuration);
      System.clearProperty("jrebelAndroidHomeDir");
    }
  }
}
