/*
 * Holds one wizard state and one agent configuration, filled from the configuration file at
 * construction and written back by save. Loading strips the version key and lets the two util
 * classes read the remaining properties into the in-memory objects. Older versions are then
 * migrated in memory and saved again at once in the current format. Server host and port are
 * resolved lazily, from a JVM system property or else runtime.properties on the classpath, and
 * cached in fields.
 */
package com.talnolio.jrebel.conf.bus;

import com.talnolio.jrebel.conf.Constants;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigImpl;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigUtil;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateImpl;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateUtil;
import com.talnolio.jrebel.conf.util.PropertiesUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link WizardConfig}.
 */
public class WizardConfigImpl implements WizardConfig, Constants {
  
  private static final Log log = LogFactory.getLog(WizardConfigImpl.class);

  /**
   * Resolved once per class load, so every instance reads and writes the same file.
   */
  private static final File FILE = RebelUtil.getConfFile();

  // ----------------------------------------------------------------
  // Configuration fields
  // ----------------------------------------------------------------

  private final WizardState wizardState = new WizardStateImpl();
  private final AgentConfig agentConfig = new AgentConfigImpl();

  private String myjrebelHost;
  private int myjrebelPort;

  // ----------------------------------------------------------------
  // Constructor
  // ----------------------------------------------------------------

  public WizardConfigImpl() {
    load();
  }

  // ----------------------------------------------------------------
  // Public Methods
  // ----------------------------------------------------------------
  
  public WizardState getWizardState() {
    return wizardState;
  }
  
  public AgentConfig getAgentConfig() {
    return agentConfig;
  }
  
  // ----------------------------------------------------------------
  // Load & Save
  // ----------------------------------------------------------------
  
  private void load() {
    Properties props = PropertiesUtil.loadProperties(FILE);
    // With no properties loaded, both objects keep their freshly constructed values and no
    // migration or save happens.
    if (props == null) {
      return;
    }
    
    // Removed before the readers see the map, so it is not taken as a wizard or agent key; a file
    // without it yields null.
    String version = (String)props.remove(ConfigVersion.KEY);
    WizardStateUtil.readFromProperties(props, wizardState);
    AgentConfigUtil.readFromProperties(props, agentConfig);

    log.info("Settings loaded from '" + FILE + "'");

    // Runs after both objects are populated, because migration edits the loaded plugin settings.
    migrateIfNecessary(props, version);
  }

  public void save() throws IOException {
    Properties props = new Properties();

    WizardStateUtil.toProperties(props, wizardState);
    AgentConfigUtil.toProperties(props, agentConfig);
    // Every save stamps the current version, so the next load skips migration.
    props.setProperty(ConfigVersion.KEY, ConfigVersion.CURRENT);
    PropertiesUtil.saveProperties(props, FILE);
    
    log.info("Settings saved to '" + FILE + "'");
  }

  // ----------------------------------------------------------------
  // Migration
  // ----------------------------------------------------------------

  private void migrateIfNecessary(Properties props, String version) {
    // Only an exact match skips; null, "1" or an unknown value such as "3" goes through migrate
    // and is resaved stamped as version 2.
    if (ConfigVersion.CURRENT.equals(version)) {
      return;
    }
    
    // Change in-memory configuration to the latest version
    migrate(version);

    // Immediately save the new format
    try {
      // A failed save is only logged, so construction still succeeds with the migrated settings in
      // memory while the file keeps its old format.
      save();
    }
    catch (IOException e) {
      // Suppress and warn
      log.warn("Could not save settings to '" + FILE + "'", e);
    }
  }

  private void migrate(String version) {
    // A null version, from a file without the key, is handled as version 1.
    if (version == null) {
      version = ConfigVersion.VERSION_1;
    }
    log.info("Migrating settings from version " + version + " to version " + ConfigVersion.VERSION_2);

    if (ConfigVersion.VERSION_1.equals(version)) {
      PluginConfig pluginConfig = agentConfig.getPlugins();
      
      // Reset embedded plugins to defaults but keep the log4j plugin state from version 1

      String log4JpluginName = "log4j-plugin";
      // Read before the reset, since setEnabledEmbeddedPlugins replaces the enabled list with the
      // defaults and would lose this flag; it is reapplied afterwards.
      boolean log4Jenabled = pluginConfig.isEnabledEmbeddedPlugin(log4JpluginName);
      pluginConfig.setEnabledEmbeddedPlugins(PluginManager.getEnabledByDefault());
      pluginConfig.setEnabledEmbeddedPlugin(log4JpluginName, log4Jenabled);
    }
    else {
      log.warn("Unknown version: " + version);
    }
  }

  // ----------------------------------------------------------------
  // Utility Methods
  // ----------------------------------------------------------------

  public File getFile() {
    return FILE;
  }
  
  public Properties getRuntimeProperties(){
    try {
      Properties props = new Properties();
      ClassLoader cl = WizardConfigImpl.class.getClassLoader();
      // Looked up on every call without caching; a missing resource and a read failure both return
      // null after a warning.
      URL url = cl.getResource("runtime.properties");
      if (url == null) {
        log.warn("Did not find runtime properties! (classpath:/runtime.properties)");
        return null;
      }
      props.load(url.openStream());
      return props;
    } catch (IOException e) {
      log.warn("Did not find runtime properties! (classpath:/runtime.properties)");
      return null;
    }
  }
  
  public String getHostname(){
    // Null marks the value as unresolved; if neither source provides one it stays null, so later
    // calls retry both lookups and warn again.
    if(myjrebelHost == null){
      
      myjrebelHost = System.getProperty(JVM_ARG_MYJREBEL_HOSTNAME);
      if (myjrebelHost == null) {
        Properties runtimeProps = getRuntimeProperties();
        if (runtimeProps != null) {
          myjrebelHost = (String)runtimeProps.get(PROPERTIES_KEY_MYJREBEL_HOSTNAME);
        }
        if (myjrebelHost == null) {
          log.warn("MyJRebel hostname is not configured");
        }
      }
    }
    return myjrebelHost;
  }
  
  public int getPort(){
    if(myjrebelPort == 0){
      
      String portString = System.getProperty(JVM_ARG_MYJREBEL_PORT);
      if (portString == null) {
        Properties runtimeProps = getRuntimeProperties();
        if (runtimeProps != null) {
          portString = (String)runtimeProps.get(PROPERTIES_KEY_MYJREBEL_PORT);
        }
      }
      if (portString == null) {
        // Unlike a missing hostname, which only warns, a missing port throws to the caller.
        throw new IllegalStateException("MyJRebel port is not configured");
      }
      // A non-numeric value such as "80a" throws NumberFormatException here and leaves the field
      // at 0.
      myjrebelPort = Integer.parseInt(portString); 
    }
    return myjrebelPort;
  }

}
