package com.talnolio.jrebel.ide.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

class IdeModuleTest {

  static class MapStorage extends IdeStorage {
    final Map<String, String> values = new HashMap<>();

    public String getString(String key) {
      return values.get(key);
    }

    public void setString(String key, String value) {
      values.put(key, value);
    }
  }

  static class Module extends IdeModule {
    final MapStorage storage = new MapStorage();

    public IdeStorage storage() {
      return storage;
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
  void moduleKeepsItsRebelXmlAndCheckTimeInTheIdeStorage() {
    Module module = new Module();
    module.setSavedRebelXml("<application/>", BuildTool.GRADLE);
    assertEquals("<application/>", module.getSavedRebelXmlContent());
    assertEquals(BuildTool.GRADLE, module.getSavedRebelXmlBuildTool());
    module.clearSavedRebelXml();
    assertNull(module.getSavedRebelXmlBuildTool());

    assertEquals(0L, module.getLastExternalCheckFailedTime());
    module.storage.setString("lastExternalPluginCheckTime", "not a number");
    assertEquals(0L, module.getLastExternalCheckFailedTime());
    module.updateLastExternalCheckFailedTimestamp();
    assertTrue(module.getLastExternalCheckFailedTime() > 0);
  }
}
