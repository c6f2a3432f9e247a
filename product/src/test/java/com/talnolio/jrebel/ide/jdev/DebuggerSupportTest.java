package com.talnolio.jrebel.ide.jdev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class DebuggerSupportTest {

  @Test
  void activateInstallsTheWrappedVirtualMachineManagerForJDeveloper() throws Exception {
    Field vmm = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
    vmm.setAccessible(true);
    Object before = vmm.get(null);
    Configuration configuration = Configuration.getInstance();
    try {
      DebuggerSupport.activate();
      assertTrue(String.valueOf(vmm.get(null)).startsWith("com.talnolio.jdi.JRVirtualMachineManager"));
      assertEquals("JDeveloper", Configuration.getInstance().ideIdentification());
      assertEquals(1024L * 1024 * 1024 * 1024 * 1024 * 192, Configuration.getInstance().ideIdentificationAsCode());
    } finally {
      vmm.set(null, before);
      Configuration.setInstance(configuration);
    }
  }
}
