package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Settings used to report some identifier of the product (IDE) that uses Core.
 */
public abstract class JRebelClientSettings {

  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";
  private static final String PROPERTY_IDE_CONSOLE_LOG = "rebel.ide.console_log";
  /**
   * Loaded once per settings object, during construction. Null if the resource or the property is
   * missing or unreadable.
   */
  private final String configClientVersion = loadPropertyFrom("config-build.properties", "version");

  /**
   * The version of JRebel Core component.
   */
  public abstract String getCoreVersion();

  /**
   * @return the kind of JRebel agent the IDE runs; the JRebel 6 agent unless the IDE says otherwise.
   */
  public CoreType getCoreType() {
    return CoreType.JREBEL6;
  }

  /**
   * @return JRebel IDE agent version.
   */
  public abstract String getIdePluginVersion();
  
  /**
   * @return the build number of the IDE plugin.
   */
  public String getIdePluginBuild() {
    return getConfigVersion();
  }
  
  /**
   * @return the version of config-client used.
   */
  public String getConfigVersion() {
    return configClientVersion;
  }

  /**
   * The name of the IDE which uses the JRebel core.
   * @return not {@code null} IDE name. Empty string if there is no IDE.
   */
  @NotNull
  public abstract String getIdeName();

  /**
   * JRebel product code name.
   * @return the product code name representing the product in JRebel reports.
   */
  public abstract String getIdeProduct();

  /**
   * @return product specific version: like build number.
   */
  public abstract String getIdeVersion();

  /**
   * @return the platform version.
   */
  public abstract String getIdePlatformVersion();

  /**
   *
   * @return The number of Java projects. {@code null} if none.
   */
  @Nullable
  public Integer getJavaProjectsCount () {
    return null;
  }

  /**
   * @return Number of Java Server instances: such as Tomcat and WebLogic. {@code null} if none.
   */
  @Nullable
  public Integer getJavaServersCount () {
    return null;
  }

  /**
   * @return ProxyProvider to use for proxy related communication.
   */
  public abstract ProxyProvider getProxyProvider();

  /**
   * @return JRebel product used as IDE.
   */
  @NotNull
  public abstract Product getProduct();

  public boolean isNotificationsEnabled() {
    return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  /**
   * @return {@code true} if the IDE compiles changed files by itself (the setup guide then has an auto-compile step)
   */
  public boolean isAutocompileSupported() {
    return false;
  }

  public boolean isConsoleLogEnabled() {
    return RebelConf.getBooleanOrDefault(PROPERTY_IDE_CONSOLE_LOG, true);
  }

  public static void setFirstInstallTimestamp() {
    // Presence, not the 0L default, decides. Only the first call records the time, and later calls
    // keep the original value.
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    // An absent entry comes back as the null default, which maps to null instead of a Version.
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion (@NotNull Version version) {
    // Stored as the version's string form and parsed back with new Version(String), so the round
    // trip relies on Version parsing its own toString.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion (@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Long getFirstInstallTimestamp () {
    // Returns null rather than the 0L default so callers can tell "never recorded" from a real
    // timestamp.
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
    if (!pref.isPresent()) {
      return null;
    }
    return pref.getValue();
  }

  /**
   * Agent selected for the JRebel client.
   */
  public enum AgentSelection {GRIFFIN, EXTERNAL}

  /**
   * Final so every subclass is subject to the rebel.ide.external_agent.disable_autoswitch flag.
   * Only the impl step can be overridden.
   */
  public final void switchJRebelClientToGriffin() {
    if (isAgentSwitchingDisabled()) {
      return;
    }
    switchJRebelClientToGriffinImpl();
  }

  private boolean isAgentSwitchingDisabled() {
    return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
  }

  protected abstract void switchJRebelClientToGriffinImpl();
  /**
   * @return {@code null} in case of unknown agent used; otherwise corresponding state
   */
  @Nullable
  public abstract AgentSelection getAgentSelection();

  /**
   * @return the path of the external agent, or {@code null} if unknown.
   */
  @Nullable
  public abstract String getExternalAgentPath();

  public enum SyncOnBuildState {
    /**
     * NOT_SUPPORTED maps to a null metric value, so the metric reads as absent rather than false.
     */
    ENABLED(true), DISABLED(false), NOT_SUPPORTED(null);

    final Boolean metricValue;

    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }
  
  /**
   * @return if build sync is enabled in JRebel Connector
   */
  @NotNull
  public abstract SyncOnBuildState isRemoteSyncOnBuild();

  /**
   * @return Map of key -> value pairs as properties of the installed IDE.
   */
  public Map<String, Object> getMetricsProperties() {
    // LinkedHashMap keeps keys in insertion order. Values may be null, for example the project and
    // server counts by default.
    Map<String, Object> props = new LinkedHashMap<>();
    props.put("ide", getIdeName());
    props.put("ide-version", getIdeVersion());
    props.put("ide-product", getIdeProduct());
    props.put("ide.platform-version", getIdePlatformVersion());
    props.put("ide-plugin-version", getIdePluginVersion());
    props.put("ide.java-projects", getJavaProjectsCount());
    props.put("ide.java-servers", getJavaServersCount());
    return props;

  }

  /**
   * @return IDE specific temporary folder.
   */
  @NotNull
  public File getIdeTempFolder() {
    // For example, with product INTELLIJ this is <user home dir>/.intellij_temp.
    return new File(JRebelConfiguration.getUserHomeDir(), getTempFolderName());
  }

  private String getTempFolderName() {
    Product product = getProduct();
    switch (product) {
      case ECLIPSE: return ".eclipse_temp";
      case NETBEANS: return ".nb_jrcpy";
      case INTELLIJ: return ".intellij_temp";
      case JDEVELOPER: return ".jdeveloper_temp";
      case STANDALONE: return ".standalone_temp";
      case VSCODE: return ".vscode_temp";
      // Reached only if a Product constant has no folder name listed here.
      default: throw new IllegalStateException("Unexpected product " + product);
    }
  }

  public UserMetadata getUserMetadata() {
    return new UserMetadata(RebelConf.getRebelUser(), getIdeName(), getIdeProduct(), getIdeVersion(), getIdePluginVersion());
  }
  
  /**
   * @return the metadata of the agent collecting the metrics.
   */
  public JRebelMetadata getJRebelMetadata() {
    return new JRebelMetadata("jrebel-agent", getIdePluginVersion(), null, null);
  }

  public boolean getSuppressHttpUserAgentVersion() {
    return RebelConf.getBooleanOrDefault("rebel.http.suppress-user-agent-version", false);
  }

  /**
   * Runs from a field initializer, so it executes during construction before subclass fields are
   * assigned. getClass() is the runtime subclass, so that class's loader supplies the resource.
   * Any exception yields null.
   */
  protected String loadPropertyFrom(String fileName, String property) {
    try {
      try (InputStream is = getClass().getClassLoader().getResourceAsStream(fileName)) {
        if (is == null)
          return null;
        Properties prop = new Properties();
        prop.load(is);
        return prop.getProperty(property);
      }
    } catch (Exception e) {
      return null;
    }
  }
}
