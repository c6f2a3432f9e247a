/*
 * Describes the host IDE and product for the client core and keeps a few install-wide values in
 * the shared preferences store. Plugins implement the abstract getters, and the concrete methods
 * turn them into metrics properties, user and agent metadata, and a per-product temp folder under
 * the user home directory. The static accessors read and write preferences through
 * PreferencesWrapper. Two switches, notifications and agent autoswitch, come from RebelConf flags.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Class with settings of client core (what technologies, services etc to enable)
 *
 */
public abstract class JRebelClientSettings {

  /**
   * Keys in the preferences store that the static accessors below read and write.
   */
  private final static String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";

  private final static String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";

  private final static String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";

  private final static String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  public abstract @NotNull CoreType getCoreType();

  public abstract String getCoreVersion();

  public abstract String getIdePluginVersion();

  public abstract @NotNull String getIdeName();

  public abstract String getIdeProduct();

  public abstract String getIdeVersion();

  public abstract String getIdePlatformVersion();

  public @Nullable Integer getJavaProjectsCount() {
    return null;
  }

  public @Nullable Integer getJavaServersCount() {
    return null;
  }

  public static void setFirstInstallTimestamp() {
    // The default 0 is never written, and isPresent tells whether a stamp exists, so the first
    // recorded time is kept and later calls do nothing.
    final LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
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

  public static @Nullable Version getIdeRecentInstalledVersion() {
    // Versions are stored as Version.toString text and parsed back with new Version; an absent key
    // yields null.
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  public static @Nullable Version getIdeNewestInstalledVersion() {
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  public static @Nullable Long getFirstInstallTimestamp() {
    final LongPreference pref = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
    // Returns null rather than the default 0 when no stamp is stored, so callers can tell a
    // never-recorded stamp from a real time.
    if (!pref.isPresent()) return null;
    return pref.getValue();
  }

  public abstract ProxyProvider getProxyProvider();

  public abstract @NotNull Product getProduct();

  public boolean isNotificationsEnabled() {
    // Notifications stay on unless rebel.ide.disable_notifications is set to true.
    return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  public enum AgentSelection {
    GRIFFIN, EXTERNAL
  }

  /**
   * Final so that the rebel.ide.external_agent.disable_autoswitch flag always gates the subclass
   * switch; when the flag is true, switchJRebelClientToGriffinImpl is not called.
   */
  public final void switchJRebelClientToGriffin() {
    if (isAgentSwitchingDisabled()) return;
    switchJRebelClientToGriffinImpl();
  }

  private boolean isAgentSwitchingDisabled() {
    return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
  }

  protected abstract void switchJRebelClientToGriffinImpl();

  public abstract @Nullable AgentSelection getAgentSelection();

  public abstract @Nullable String getExternalAgentPath();

  /**
   * The metric value is true, false or null, so NOT_SUPPORTED reports a null metric rather than
   * false.
   */
  public enum SyncOnBuildState {
    ENABLED(true),
    DISABLED(false),
    NOT_SUPPORTED(null);

    final Boolean metricValue;

    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }

  public abstract @NotNull SyncOnBuildState isRemoteSyncOnBuild();

  public Map<String, Object> getMetricsProperties() {
    // LinkedHashMap keeps keys in insertion order. Values may be null, as with the project and
    // server counts unless a subclass overrides them.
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

  public @NotNull File getIdeTempFolder() {
    // For example, when getProduct returns INTELLIJ, the folder is .intellij_temp inside the user
    // home directory.
    return new File(JRebelCommon.getUserHomeDir(), getTempFolderName());
  }


  private String getTempFolderName() {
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
      default:
        // Any Product constant without a case here throws, so adding a constant requires a folder
        // name for it.
        throw new IllegalStateException("Unexpected product " + product);
    }
  }

  public UserMetadata getUserMetadata() {
    return new UserMetadata(
      RebelConf.getRebelUser(),
      getIdeName(),
      getIdeProduct(),
      getIdeVersion(),
      getIdePluginVersion()
    );
  }

  public JRebelMetadata getJRebelMetadata() {
    // Only LEGACY maps to legacy-agent; every other core type is reported as jrebel-agent, and the
    // last two metadata fields are left null.
    String coreType = getCoreType() == CoreType.LEGACY ? "legacy-agent" : "jrebel-agent";
    return new JRebelMetadata(coreType, getIdePluginVersion(), null, null);
  }

}
