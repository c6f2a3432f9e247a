/*
 * Runs the one-time startup of the IDE plugin, shared by each IDE integration. Subclasses supply
 * the client adapter, IDE instance, JVM cache, notification renderer, version provider and metrics
 * consent dialog, and may override the empty or default hooks. criticalStart and start are each
 * guarded by a static AtomicBoolean, so only the first call does any work, and start runs
 * criticalStart first. start then sets up license watching, notifications, preference migrations
 * and stored values, and queues background tasks on the shared scheduler with fixed delays. An
 * exception inside start is logged as a warning and skips every remaining step.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.http.proxy.ProxySaveToPreferencesRunnable;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetrics;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.metrics.IdeStatsSender;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.setup.DisabledSetupProjectImporter;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.setup.SetupJsonImport;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public abstract class CommonStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

  /**
   * Static, so the flags are shared by every instance and subclass; a second startup object cannot
   * run startup again.
   */
  private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
  private static AtomicBoolean started = new AtomicBoolean(false);


  /**
   * Registers three one-shot listeners on the first real license status. Whether the migration
   * listener is added is decided now, at registration time, from the stored flag.
   */
  void addLicenseChangeListeners() {
    Watcher.listenForRealLicenseStatusOnce(newStatus -> {
      if (newStatus.isValid()) {
        LicenseNotifier.getInstance().showJRebelActivatedNotification();
      }
    });
    // migrate old autorenewal policy
    if (!getHasMigratedAutorenewPreference().getValue()) {
      Watcher.listenForRealLicenseStatusOnce(CommonStartup::migrateAutoRenewPreference);
    }

    Watcher.listenForRealLicenseStatusOnce(newStatus -> {
      if (newStatus.isValid()) {
        LicenseNotifier.resetExpiredLicenseNotificationShowing();
      }
    });
  }

  /**
   * If the LS offline autorenewal is on and the license is valid, migrates it
   * to the keep-offline setting based on whether the license is an offline lease.
   *
   * Also, marks that the migration has run, so the logic is never executed again.
   *
   * If the keep-offline setting is already present, it is left as it is.
   *
   * @param newStatus - Watcher status as we want to detect if have an offline lease
   */
  static void migrateAutoRenewPreference(LicensingStatus newStatus) {

    // Stays false unless offline auto-renew is on and the license is valid, so in every other case
    // a missing keep-offline preference is seeded as false.
    boolean keepOfflineMigrated = false;
    if (AutoRenewOfflineSeatScheduler.isLSAutorenewOffline() && newStatus.isValid()) {
      keepOfflineMigrated = newStatus.license.isOfflineLease();
    }

    BooleanPreference pref = PreferencesWrapper.getInstance().getBooleanPref(
      "licensing.ls.keep-offline",
      false);
    if (!pref.isPresent()) {
      pref.setValue(keepOfflineMigrated);
    }

    // The flag is set even when keep-offline already existed, so after one run
    // addLicenseChangeListeners no longer registers this migration.
    getHasMigratedAutorenewPreference().setValue(true);
  }

  private static BooleanPreference getHasMigratedAutorenewPreference() {
    return PreferencesWrapper.getInstance().getBooleanPref(
      "ide.licensing.has-ran-autorenew-migrate",
      false);
  }

  /**
   * Stores whether notifications are disabled in the preferences.
   */
  static void saveNotificationEnablementToPrefs() {
    BooleanPreference notificationsPref = PreferencesWrapper.getInstance().
      getBooleanPref("ide.notifications.disabled", false);
    // The preference stores "disabled", the inverse of the settings' enabled flag.
    boolean notificationsDisabled = !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
    log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
    // Writes only when the stored value differs from the current one, which avoids a preference
    // write on every startup.
    if (!notificationsPref.getValue().equals(notificationsDisabled)) {
      log.trace("Updating prefs to value {}", notificationsDisabled);
      notificationsPref.setValue(notificationsDisabled);
    }
  }

  /**
   * Saves the selected agent source to the preferences.
   */
  public static void saveAgentSourceToPrefs() {
    StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source",
        "");
    JRebelClientSettings.AgentSelection selection = getIdeAgentSelection();
    // A null selection maps to "embedded" here, but the null check below then skips the write, so
    // the stored value is left unchanged.
    String newValue = selection == JRebelClientSettings.AgentSelection.EXTERNAL ? "external" : "embedded";
    if (selection != null && !sourcePref.getValue().equals(newValue)) {
      log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
      sourcePref.setValue(newValue);
    }
  }

  private static JRebelClientSettings.AgentSelection getIdeAgentSelection() {
    return JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
  }

  /**
   * Store plugin version
   */
  static void writePluginVersionToPrefs() {
    String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    // An invalid version string is logged, and neither the recent nor the newest installed version
    // is recorded.
    if (!Version.isValidVersionFormat(pluginVersionAsString)) {
      log.warn("Invalid plugin version: '{}', settings: {}",
          pluginVersionAsString, JRebelClientAdapter.getInstance().getClientSettings());
      return;
    }
    Version pluginVersion = new Version(pluginVersionAsString);
    JRebelClientSettings.setIdeRecentInstalledVersion(pluginVersion);
    // The recent version is always overwritten, but the newest only moves forward: after a
    // downgrade from 2.0 to 1.5, recent becomes 1.5 while newest stays 2.0.
    Version newestVersion = JRebelClientSettings.getIdeNewestInstalledVersion();
    if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
      JRebelClientSettings.setIdeNewestInstalledVersion(pluginVersion);
    }
  }

  protected void performNeededMigrations(boolean firstInstall) {

    BooleanPreference sourcePref = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification",
        false);
    // The value is computed only when absent, so an existing stored value is never overwritten.
    if (!sourcePref.isPresent()) {
      migrateSeenFirstReload();
    }
  }

  /**
   * Schedules a check of the count of redeploys and stores in the preferences
   * whether any redeploys were found.
   */
  private static void migrateSeenFirstReload() {
    // Runs on the shared executor, not the calling thread. It stores true when the statistics
    // count any redeploy up to the current time, and false otherwise.
    Runnable migrationRun = new Runnable() {
      @Override
      public void run() {
        MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
        long reloadCount = statistics.getTotalRedeployCount(System.currentTimeMillis());
        log.info("Reloads done as per stats: {}", reloadCount);
        PreferencesWrapper.getInstance().getPrefs()
          .putBoolean("ide.hasSeenFirstReloadNotification", reloadCount > 0);
      }
    };
    SharedScheduler.getExecutor().execute(migrationRun);
  }

  /**
   * Initializes the client adapter, the IDE instance and the JVM cache; runs only once.
   */
  public void criticalStart() {
    // getAndSet returns the previous value, so only the first caller sees false and continues.
    // Later calls return at once, even if the first run threw partway through.
    if (criticalStarted.getAndSet(true)) {
      return;
    }
    // The subclass hooks run in this fixed order: adapter, then IDE instance, then JVM cache.
    initJRebelClientAdapter();
    IdeInstance.setInstance(createAndGetIdeInstance());
    initJvmCache();
  }

  public void start() {
    if (started.getAndSet(true)) {
      return;
    }
    // Lets start be called on its own; if criticalStart already ran, this call does nothing.
    criticalStart();
    try {
      Watcher.init();

      Watcher.listenForRealLicenseStatusOnce(newStatus -> LiveTrialInfo.loadCache());

      HibernateDetector.getInstance().start();
      RebelBaseUtils.detectLogFiles();

      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

      // Read before setFirstInstallTimestamp below, so the value reflects the state from before
      // this startup.
      boolean firstInstall = JRebelClientSettings.getFirstInstallTimestamp() == null;
      JRebelClientSettings.setFirstInstallTimestamp();

      performNeededMigrations(firstInstall);
      RebelBaseUtils.checkRebelFolderSource();
      SupportDialogOnboardingNotifier.show();
      saveNotificationEnablementToPrefs();
      saveAgentSourceToPrefs();
      importFromSetupJson();
      writePluginVersionToPrefs();
      PluginLatestVersion.init(getPluginLatestVersionProvider());
      // Together with the other scheduled steps, this sets the delays after start: framework
      // detection at 1 s, agent validation at 5 s, version check at 30 s, proxy save at 35 s and
      // nightly lookup at 45 s.
      startNewVersionCheck();
      scheduleExternalAgentValidation();
      lookupLatestNightly();

      IdeMetrics.init();
      initIdeStatsSending();
      SharedScheduler.init();
      OfflineLeaseNotification.init();
      new LicenseExpiringNotifier().init();
      initLicenseNotifier();
      addLicenseChangeListeners();
      AutoRenewOfflineSeatScheduler.getInstance().initialize();

      MetricsConsent.init(this::showMetricsConsentDialog);
      scheduleProxySettingsSave();
      initRestoreMissingRebelXmls();
      initTimeSavedDialog();
      scheduleFrameworkDetection();
      startupComplete();
      log.info("started successfully");
    } catch (Exception e) {
      log.warn("unexpected exception", e);
    }
  }

  protected void initLicenseNotifier() {
    LicenseNotifier.init();
  }

  private void scheduleFrameworkDetection() {
    SharedScheduler.getExecutor().schedule(() -> startFrameworkDetection(), 1, TimeUnit.SECONDS);
  }

  private void scheduleExternalAgentValidation() {
    SharedScheduler.getExecutor().schedule(() -> validateExternalAgent(), 5, TimeUnit.SECONDS);
  }

  private void scheduleProxySettingsSave() {
    SharedScheduler.getExecutor().schedule(new ProxySaveToPreferencesRunnable(), 35, TimeUnit.SECONDS);
  }

  /**
   * Only an external agent selection triggers path validation. Calling equals on the constant also
   * covers a null selection, which is skipped.
   */
  final void validateExternalAgent() {
    JRebelClientSettings.AgentSelection agentSelection = getIdeAgentSelection();
    log.debug("Current agent selection is {}", agentSelection);
    if (JRebelClientSettings.AgentSelection.EXTERNAL.equals(agentSelection)) {
      String externalAgentPath = JRebelClientAdapter.getInstance().getClientSettings().getExternalAgentPath();
      log.debug("External agent path is {}", externalAgentPath);
      AgentValidationUtil.validateJRebelPath(externalAgentPath);
    }
  }

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  protected abstract void initJvmCache();

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  protected abstract void initJRebelClientAdapter();

  /**
   * Overridable hook; by default a stats sender is built on IdeRemoting and initialized.
   */
  protected void initIdeStatsSending() {
    new IdeStatsSender(IdeRemoting.getInstance()).init();
  }

  protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback response);

  protected void lookupLatestNightly() {
    SharedScheduler.getExecutor().schedule(() -> NightlyDownloadManager.getInstance().refresh(NightlyLookupListener.NOP_LISTENER),
            45, TimeUnit.SECONDS);
  }

  private void startNewVersionCheck() {
    SharedScheduler.getExecutor().schedule(() -> new JRebelPluginUpdate().startNewVersionCheck(), 30, TimeUnit.SECONDS);
  }

  protected abstract PluginLatestVersionProvider getPluginLatestVersionProvider();

  /**
   * Empty hook, called as the last step of a start that succeeds.
   */
  protected void startupComplete() {
  }

  protected void initTimeSavedDialog() {
  }

  private void importFromSetupJson() {
    // The import runs asynchronously, so start does not wait for it to finish.
    SharedScheduler.getExecutor().execute(() -> executeSetupJsonImport());
  }

  /**
   * By default, setup project import is disabled; subclasses override this to supply a working
   * importer.
   */
  @NotNull
  protected SetupProjectImporter getSetupProjectImporter() {
    return new DisabledSetupProjectImporter();
  }

  final void executeSetupJsonImport() {
    SetupJsonImport.init(IdeRemoting.getInstance(), getSetupProjectImporter());
  }

  /**
   * Empty hooks that start calls; subclasses override them to restore missing config files and to
   * detect frameworks, the latter 1 s after start.
   */
  protected void initRestoreMissingRebelXmls() {
  }

  protected void startFrameworkDetection() {
  }
}
