/*
 * Holds client settings that each host implementation supplies, plus shared behaviour built on
 * them. Abstract getters report the host name, versions, product, agent choice and sync state, and
 * concrete methods combine them into a metrics map, user metadata and a per-product temp folder
 * under the user home. Static helpers read and write persistent preferences through the
 * PreferencesWrapper singleton and need no instance. Flags read from RebelConf decide whether
 * notifications, console logging and automatic agent switching are enabled.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public abstract class JRebelClientSettings {

  public abstract String getCoreVersion();
  public abstract String getIdePluginVersion();
  @NotNull public abstract String getIdeName();
  public abstract String getIdeProduct();
  public abstract String getIdeVersion();
  public abstract String getIdePlatformVersion();

  /**
   * Defaults to null, meaning unknown; subclasses that can count projects override it, and the
   * null is otherwise passed on unchanged as a metric value.
   */
  @Nullable
  public Integer getJavaProjectsCount() {
    return null;
  }

  @Nullable
  public Integer getJavaServersCount() {
    return null;
  }

  /**
   * Preference keys for the static helpers below; PROPERTY_IDE_CONSOLE_LOG is read from RebelConf
   * instead.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";
  private static final String PROPERTY_IDE_CONSOLE_LOG = "rebel.ide.console_log";

  /**
   * Writes only when isPresent reports no stored value, so calls after the first keep the original
   * time.
   */
  public static void setFirstInstallTimestamp() {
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

  /**
   * The value is stored as the Version's string form; returns null when nothing was saved,
   * otherwise parses the string back with the Version constructor.
   */
  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /**
   * Returns null rather than the 0L default when no timestamp was ever stored, so callers can tell
   * an unset value from a real time.
   */
  @Nullable
  public static Long getFirstInstallTimestamp() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
    if (!pref.isPresent()) {
      return null;
    }
    return pref.getValue();
  }

  public abstract ProxyProvider getProxyProvider();

  @NotNull
  public abstract Product getProduct();

  /**
   * The config key is a disable flag, so the result is inverted: when the key is absent, the
   * default false yields true and notifications are enabled.
   */
  public boolean isNotificationsEnabled() {
    return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  /**
   * Console logging is on unless the config sets this key to false.
   */
  public boolean isConsoleLogEnabled() {
    return RebelConf.getBooleanOrDefault(PROPERTY_IDE_CONSOLE_LOG, true);
  }

  /**
   * Final so that every subclass goes through the config check; the host-specific switch in
   * switchJRebelClientToGriffinImpl runs only when auto-switching is not disabled.
   */
  public final void switchJRebelClientToGriffin() {
    if (isAgentSwitchingDisabled()) {
      // Auto-switching disabled in configuration, do not switch
      return;
    }
    switchJRebelClientToGriffinImpl();
  }

  private boolean isAgentSwitchingDisabled() {
    return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
  }

  protected abstract void switchJRebelClientToGriffinImpl();

  @Nullable
  public abstract AgentSelection getAgentSelection();

  public enum AgentSelection {
    GRIFFIN, EXTERNAL
  }

  @Nullable
  public abstract String getExternalAgentPath();

  @NotNull
  public abstract SyncOnBuildState isRemoteSyncOnBuild();

  /**
   * Maps each state to the Boolean that getMetricValue hands to metrics.
   */
  public enum SyncOnBuildState {
    ENABLED(Boolean.TRUE),
    DISABLED(Boolean.FALSE),
    NOT_SUPPORTED(null),;

    // Allows null explicitly as a value, because there can be cases when we don't know the state.
    final Boolean metricValue;
    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }

  /**
   * LinkedHashMap keeps insertion order, so keys come out in the order written here; the two count
   * entries hold null unless a subclass overrides the count getters.
   */
  public Map<String, Object> getMetricsProperties() {
    Map<String, Object> props = new LinkedHashMap<String, Object>();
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
   * Example: when getProduct() returns NETBEANS, the folder is the user home directory joined with
   * ".nb_jrcpy".
   */
  @NotNull
  public File getIdeTempFolder() {
    return new File(JRebelConfiguration.getUserHomeDir(), getTempFolderName());
  }

  private String getTempFolderName() {
    // The default branch is reached only if a constant is added to Product without a case here; a
    // null product fails earlier, when the switch reads the enum.
    Product product = getProduct();
    switch (product) {
      case ECLIPSE:
        return ".eclipse_temp";
      case NETBEANS:
        return ".nb_jrcpy";
      case INTELLIJ:
        return ".intellij_temp";
      case JDEVELOPER:
        return ".jdeveloper_temp";
      case STANDALONE:
        return ".standalone_temp";
      case VSCODE:
        return ".vscode_temp";
      default:
        throw new IllegalStateException("Unexpected product " + product);
    }
  }

  /**
   * Bundles the configured user with the host name, product, IDE version and plugin version.
   */
  public UserMetadata getUserMetadata() {
    return new UserMetadata(RebelConf.getRebelUser(), getIdeName(), getIdeProduct(), getIdeVersion(), getIdePluginVersion());
  }

  /**
   * Uses a fixed agent name and the plugin version, and passes null for the last two constructor
   * arguments.
   */
  public JRebelMetadata getJRebelMetadata() {
    return new JRebelMetadata("jrebel-agent", getIdePluginVersion(), null, null);
  }

}
