/*
 * Holds per-profile IDE settings as Option objects, persisted in a properties file named after the
 * profile in the user home directory. Profiles sit in a static map, and getProfile reads the file
 * lazily on first access. Every option or custom property change calls scheduleSave, which asks
 * the client adapter for an asynchronous save unless a load is running or saving is disabled. save
 * performs a three-way merge of the file contents last seen, the current in-memory values and the
 * file as it is now. A key this instance did not change keeps its value from the file. Keys not
 * claimed by an option are kept as custom Property entries.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.options.ComputedOption;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.InvertedBooleanOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelConfiguration {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelConfiguration.class);

  public static final String REBEL_PROPERTIES = "rebel.properties";

  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  private static final String DEFAULT_PROFILE_KEY = "jrebel";

  /**
   * Holds only the default profile, added in the static block below.
   */
  private static final Map<String, JRebelConfiguration> profiles = new HashMap<String, JRebelConfiguration>();

  /**
   * Keys kept out of the custom property list when the file is loaded.
   */
  private static final Set<String> HIDDEN_PROPERTIES = new HashSet<String>();

  public static final String CUSTOM_PROP_REBEL_NOTIFICATION_URL = "rebel.notification.url";

  static {
    profiles.put(DEFAULT_PROFILE_KEY, new JRebelConfiguration(DEFAULT_PROFILE_KEY));
    HIDDEN_PROPERTIES.add(REBEL_PROPERTIES_VERSION);
  }

  /**
   * Set after the first load by getProfile or reinit.
   */
  private boolean initialized = false;

  private final String profileName;

  /**
   * True while loadFromFile applies file values, so the change listeners fired by loading don't
   * request a save.
   */
  private volatile boolean loading = false;

  private volatile boolean disableScheduleSave = false;

  private final List<Property> customProperties = new ArrayList<Property>();

  /**
   * Base for the three-way merge in save. propsUpdated replaces it after every load and save.
   */
  private final Properties lastKnownPropsInFile = new Properties();

  private List<Option<?>> options;

  private final Option<File> licenseFile = Option.file("rebel.license");

  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);

  /**
   * The default comes from the RebelConf property rebel.disable_update, read once when the profile
   * is constructed.
   */
  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_version_update_check", RebelConf.getBooleanOrDefault("rebel.disable_update", false));

  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);

  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);

  /**
   * Default location matches getDefaultLogFile: jrebel.log in the configuration directory.
   */
  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", new File(getConfigurationDirectory(), "jrebel.log"));

  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "info");

  private final IOption<LogLevel> logLevel;

  private final Option<Boolean> performanceLogging;

  private final Option<Boolean> requestLogging;

  private final Option<Integer> preferredLicense;

  public static final int PREFERRED_LICENSE_FILE = 0;

  public static final int PREFERRED_LICENSE_LICENSE_SERVER = 1;

  private final Option<String> licenseServerEmail;

  private final Option<String> licenseServerUrl;

  private final Option<Integer> offlineLeaseDuration;

  private final Option<Boolean> autoEnableForProjects;

  private final Option<Boolean> autoEnableForWorkspace;

  private final Option<Boolean> restoreMissingRebelXml;

  public JRebelConfiguration(String profileName) {
    rebelLog.setWriteDefault(true);
    // Has no key of its own. Reading parses rebel.log through LogLevel.fromPropertyValue, and
    // writing stores the level's propertyValue back into rebel.log.
    logLevel = new ComputedOption<LogLevel, String>(rebelLog) {
      @Override
      public LogLevel apply(String s) {
        return LogLevel.fromPropertyValue(s);
      }

      @Override
      public String unapply(LogLevel logLevel) {
        return logLevel.propertyValue;
      }
    };
    performanceLogging = Option.boolWithDefault("rebel.log.perf", false);
    requestLogging = Option.boolWithDefault("rebel.log.request", false);

    preferredLicense = Option.intWithDefault("rebel.preferred.license", PREFERRED_LICENSE_LICENSE_SERVER);

    licenseServerEmail = Option.stringWithDefault("rebel.license.email", null);
    licenseServerUrl = Option.stringWithDefault("rebel.license.url", null);

    offlineLeaseDuration = Option.intWithDefault("rebel.ide.offline_lease_duration", 7);

    // These two default to null rather than false.
    autoEnableForProjects = Option.boolWithDefault("rebel.ide.autoenable.on_project_import", null);
    autoEnableForWorkspace = Option.boolWithDefault("rebel.ide.autoenable.new_workspace", null);
    restoreMissingRebelXml = Option.boolWithDefault("rebel.ide.restore_missing_rebel_xml", true);

    this.profileName = profileName;

    preferredLicense.setWriteDefault(true);

    // This list drives saveIn, loadFrom and listener registration. An option left out is neither
    // saved nor loaded, and its key would reappear as a custom property. logLevel and
    // updateChecksEnabled are absent because they wrap rebelLog and disableUpdate.
    options = Arrays.asList(
      licenseFile,

      licenseServerUrl,
      preferredLicense,
      licenseServerEmail,

      avgRedeployTime,
      disableUpdate,
      usageReportingEnabled,
      logFile,
      rebelLog,
      performanceLogging,
      requestLogging,

      offlineLeaseDuration,

      autoEnableForProjects,
      autoEnableForWorkspace,
      restoreMissingRebelXml
    );

    for (Option<?> option : options) {
      option.addValueChangedListener(changedOption -> scheduleSave());
    }
  }

  public void setDisableScheduleSave(boolean flag) {
    this.disableScheduleSave = flag;
  }

  private static File getConfigurationDirectory() {
    return JRebelCommon.getUserHomeDir();
  }

  public static File getDefaultLogFile() {
    return new File(getConfigurationDirectory(), "jrebel.log");
  }

  /**
   * Synchronized so concurrent first callers read the file only once for a profile.
   */
  private static synchronized JRebelConfiguration getProfile(String profileName) {
    JRebelConfiguration profile = profiles.get(profileName);
    if (!profile.initialized) {
      profile.loadFromFile(profile.getConfigurationFile());
      profile.initialized = true;
      log.debug("JRebel agent log level: " + profile.logLevel.getValue());
    }
    return profile;
  }

  public static JRebelConfiguration getDefault() {
    return getProfile(DEFAULT_PROFILE_KEY);
  }

  /**
   * A JVM system property wins over custom properties. Among custom properties the loop keeps the
   * last entry with a matching key. The value is trimmed, so a system property " /tmp " yields
   * "/tmp". Returns null when nothing matches.
   */
  @Nullable
  public String getCustomProperty(String key) {
    String value = System.getProperty(key);
    if (value == null) {
      synchronized (customProperties) {
        for (Property p : customProperties) {
          if (p.getKey().equals(key)) {
            value = p.getValue();
          }
        }
      }
    }
    if (value == null) {
      return null;
    }
    return value.trim();
  }

  /**
   * Rereads the file unconditionally, replacing option values, custom properties and the merge
   * base.
   */
  public void reinit() {
    loadFromFile(getConfigurationFile());
    log.debug("JRebel agent log level after reinit: " + logLevel.getValue());
    initialized = true;
  }

  @NotNull
  public File getConfigurationFile() {
    return new File(getConfigurationDirectory(), profileName + ".properties");
  }

  @NotNull
  public File getTempDirectory() {
    String systemTemp = System.getProperty("java.io.tmpdir");
    // Uses the rebel.temp.dir property when it is set, and falls back to java.io.tmpdir otherwise.
    String temp = StringUtils.defaultString(getCustomProperty("rebel.temp.dir"), systemTemp);
    log.debug("Using {} as temp dir", temp);
    return new File(temp);
  }

  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }

  public IOption<Integer> preferredLicense() {
    return preferredLicense;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    return logFile.getValueOrDefault().getParent();
  }

  public Option<String> rebelLog() {
    return rebelLog;
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> requestLogging() {
    return requestLogging;
  }

  public Option<String> licenseServerEmail() {
    return licenseServerEmail;
  }

  public Option<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public Option<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  /**
   * Returns the internal list itself. Code in this class reads and changes it under synchronized
   * (customProperties).
   */
  public List<Property> getCustomProperties() {
    return customProperties;
  }

  public Option<Boolean> autoEnableSavedForProjects() {
    return autoEnableForProjects;
  }

  public Option<Boolean> autoEnableSavedForWorkspace() {
    return autoEnableForWorkspace;
  }

  public Option<Boolean> restoreMissingRebelXml() {
    return restoreMissingRebelXml;
  }

  @NotNull
  private Property newCustomProperty(String key, String value) {
    Property property = new Property(key, value);
    // Each custom property triggers a save when it changes, the same way options do.
    property.addPropertyChangedListener(changedProperty -> scheduleSave());
    synchronized (customProperties) {
      customProperties.add(property);
    }
    return property;
  }

  private void scheduleSave() {
    // No save is requested while loading or while setDisableScheduleSave(true) is in effect.
    if (!loading && !disableScheduleSave) {
      JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
    }
  }

  public void save() {
    // A missing file reads as empty Properties and the save goes ahead. A read error gives null,
    // and nothing is written.
    Properties theirProps = readPropsFile(getConfigurationFile());
    if (theirProps == null) {
      return;
    }
    Properties myProps = myProps();
    Properties resultProps = merge(lastKnownPropsInFile, myProps, theirProps);
    savePropsFile(resultProps);
    // Makes the written result the new merge base and reapplies it to the options and custom
    // properties.
    propsUpdated(resultProps);
  }

  @NotNull
  private Properties merge(
    Properties baseProps,
    Properties myProps, Properties theirProps) {
    Properties resultProps = new Properties();
    // put theirProps
    for (String key : theirProps.stringPropertyNames()) resultProps.setProperty(key, theirProps.getProperty(key));
    // copy changes from my props to result props, avoiding propertyname collision
    // in case of collision, retain change
    for (String key : myProps.stringPropertyNames()) {
      String myPropValue = myProps.getProperty(key);
      String basePropValue = baseProps.getProperty(key);
      // Keeps the file's value only when this instance still holds the base value. With base a=1,
      // mine a=1 and file a=2, the result is a=2. With mine a=3, the result is a=3. A key missing
      // from base always takes my value.
      boolean they_left_unchanged_or_nonexistent = (basePropValue != null && basePropValue.equals(myPropValue));
      if (!they_left_unchanged_or_nonexistent) {
        resultProps.setProperty(key, myPropValue);
      }
    }
    // drop what has been removed from my props
    for (String key : baseProps.stringPropertyNames()) {
      // A key that was in the base but is no longer in mine, such as a removed custom property, is
      // dropped even if the file still has it.
      if (myProps.getProperty(key) == null) resultProps.remove(key);
    }
    return resultProps;
  }

  @NotNull
  private Properties myProps() {
    Properties saveProps = new Properties();
    // Written on every save. It is in HIDDEN_PROPERTIES, so reloading doesn't turn it into a
    // custom property.
    saveProps.setProperty(REBEL_PROPERTIES_VERSION, "2");
    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }

    synchronized (customProperties) {
      if (customProperties.size() > 0) {
        for (Property prop : customProperties) {
          saveProps.setProperty(prop.getKey(), prop.getValue());
        }
      }
    }
    return saveProps;
  }

  private void savePropsFile(@NotNull Properties saveProps) {
    FileOutputStream stream = null;
    try {
      File confDir = getConfigurationDirectory();
      // Creates the configuration directory if needed. Write errors are logged rather than thrown,
      // and closeQuietly also handles a stream that was never opened.
      if (!confDir.exists()) {
        confDir.mkdirs();
      }

      stream = new FileOutputStream(getConfigurationFile());
      saveProps.store(stream, "Saved by JRebel IDE Plugin");
    } catch (Exception e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  @NotNull
  private Properties loadPropsFromFile(@NotNull File propertiesFile) {
    Properties props = readPropsFile(propertiesFile);
    return props != null ? props : new Properties();
  }

  /**
   * Returns empty Properties when the file doesn't exist, and null only when reading it fails.
   */
  @Nullable
  private Properties readPropsFile(@NotNull File propertiesFile) {
    Properties props = new Properties();
    if (propertiesFile.exists()) {
      InputStream in = null;
      try {
        in = new FileInputStream(propertiesFile);
        props.load(in);
      } catch (Exception e) {
        log.error(e);
        return null;
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
    return props;
  }

  private void loadFromFile(@NotNull File propertiesFile) {
    loading = true;
    // The try/finally clears loading even if applying the file throws, so later changes can still
    // schedule saves.
    try {
      Properties props = loadPropsFromFile(propertiesFile);

      log.debug("jrebel.properties " + props);
      propsUpdated(props);
    } finally {
      loading = false;
    }
  }

  private void propsUpdated(@NotNull Properties props) {
    // The base copy is taken before the loop below removes option keys from props, so the merge
    // base keeps every key from the file.
    lastKnownPropsInFile.clear();
    lastKnownPropsInFile.putAll(props);
    for (Option<?> option : options) {
      option.loadFrom(props);
      // Removing each option's key leaves only the keys that become custom properties.
      props.remove(option.getName());
    }

    Enumeration<Object> keys = props.keys();
    synchronized (customProperties) {
      // The list is rebuilt from scratch, so a custom property no longer in props disappears.
      customProperties.clear();
    }
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (!HIDDEN_PROPERTIES.contains(key)) {
        newCustomProperty(key, props.getProperty(key));
      }
    }
  }
}
