package org.zeroturnaround.jrebel.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

class JRebelConfigurationTest {

  @Test
  void theUsersPropertiesOverrideTheDefaultsAndAreSavedBack() throws Exception {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    File file = config.getConfigurationFile();
    Properties profile = new Properties();
    profile.setProperty("rebel.stats.time", "30");
    profile.setProperty("rebel.log", "debug");
    profile.setProperty("my.custom", "kept");
    try (FileOutputStream out = new FileOutputStream(file)) {
      profile.store(out, null);
    }

    try {
      config.reinit();
      assertOverridesAndSave(config, file);
    } finally {
      file.delete();
      config.reinit();
    }
  }

  private static void assertOverridesAndSave(JRebelConfiguration config, File file) throws Exception {
    assertEquals(30, config.avgRedeployTime().getValueOrDefault());
    assertEquals(LogLevel.DEBUG, config.logLevel().getValue());
    assertEquals(7, config.offlineLeaseDuration().getValue()); // not in the file: the default
    assertEquals("kept", config.getCustomProperty("my.custom"));

    config.avgRedeployTime().setValue(60);
    config.save();
    Properties saved = new Properties();
    try (FileInputStream in = new FileInputStream(file)) {
      saved.load(in);
    }
    assertEquals("60", saved.getProperty("rebel.stats.time"));
    assertEquals("kept", saved.getProperty("my.custom"));
    assertTrue(saved.getProperty("rebel.log.file").endsWith("jrebel.log")); // a default saved on purpose
  }

  @Test
  void aChangedOptionIsSavedThroughTheIdesAdapter() {
    TestAdapter adapter = new TestAdapter();
    try {
      JRebelConfiguration config = JRebelConfiguration.getDefault();
      config.requestLogging().setValue(!config.requestLogging().getValueOrDefault());
      assertSame(config, adapter.saved);
      config.requestLogging().setValue(null);
    } finally {
      adapter.uninstall();
    }
  }

  private static class TestAdapter extends JRebelClientAdapter {
    JRebelConfiguration saved;

    TestAdapter() {
      instance = this;
    }

    void uninstall() {
      instance = null;
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      saved = config;
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      throw new UnsupportedOperationException();
    }
  }
}
