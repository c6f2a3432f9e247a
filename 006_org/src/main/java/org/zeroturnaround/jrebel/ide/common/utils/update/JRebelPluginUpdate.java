/*
 * Decides whether to announce a newer plugin version from the update site, and announces it.
 * checkForNewVersion runs its checks in order: the three opt-out switches, the format of the
 * installed version, and then the lookup of the latest version, where a null result stops it. It
 * then reads the last announced version and its showing count from IDE storage and asks
 * canShowNotification. If allowed, save updates storage and an HTML notice with update, what's-new
 * and opt-out links is sent. The two storage keys are the only state kept between runs, and they
 * cap repeat notices for one version.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelPluginUpdate {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);

  /**
   * canShowNotification allows a repeat only while the stored count is below this, so with 2 one
   * site version is announced at most twice.
   */
  private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;
  /**
   * These keys are shared by the getters and setters below; the version is stored in its toString
   * form and the count as a decimal string.
   */
  static final String KEY_LAST_KNOWN_UPDATE_SITE_VERSION = "com.talnolio.jrebel.update.LastKnownVersionOnUpdateSite";
  static final String KEY_UPDATE_NOTIFICATION_COUNT = "com.talnolio.jrebel.update.UpdateNotificationCount";

  /**
   * Built once per instance, and the client settings it wraps are fetched in its constructor.
   */
  private final IdeInstallationDTO ideInstallationDTO = new IdeInstallationDTO();

  public void startNewVersionCheck()  {
    log.trace("Got params product: {}", ideInstallationDTO);
    checkForNewVersion();
  }

  void checkForNewVersion() {
    // The opt-out switches are tested before the latest version is looked up, so a disabled check
    // does no lookup.
    if (isNotificationDisabled()) {
      log.debug("Not loading latest plugin version because notification is blocked");
      return;
    }

    // This must come before canShowNotification, which parses the installed version string with
    // new Version.
    if (!ideInstallationDTO.isValid()) {
      log.warn("Not showing notification because current jrebel version is unexpected: {}", ideInstallationDTO);
      return;
    }
    Version updateSiteVersion = getUpdateSiteVersion();
    // A null lookup ends the check with nothing stored.
    if (updateSiteVersion == null) {
      return;
    }

    Version lastCheckedVersion = getLastCheckedVersion();
    int notificationCountForLastVersion = getUpdateNotificationCount();

    log.trace("updateSiteVersion: {}, lastCheckedVersion: {}, notificationCount: {}",
          updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);

    if (!canShowNotification(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion)) {
      log.trace("Not showing notification");
      return;
    }

    // Storage is updated before the message is built and sent, so the stored count already
    // includes this showing.
    save(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);

    HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);
    sendNotification(notification);
  }

  private boolean isNotificationDisabled() {
    // Any one of three switches suppresses the check: the per-type block, the client-wide
    // notifications setting, or the updateChecksEnabled configuration value.
    return NotificationPermissions.isBlockedNotification(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
      || !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()
      || !(Boolean) JRebelConfiguration.getDefault().updateChecksEnabled().getValue();
  }

  @Nullable
  Version getLastCheckedVersion() {
    String lastCheckedVersionString = IdeInstance.getInstance().storage().getString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION);
    Version lastCheckedVersion = null;
    if (lastCheckedVersionString != null) {
      lastCheckedVersion = new Version(lastCheckedVersionString);
    }
    return lastCheckedVersion;
  }

  int getUpdateNotificationCount() {
    String notificationCountForLastVersionString = IdeInstance.getInstance().storage().getString(KEY_UPDATE_NOTIFICATION_COUNT);
    // An absent or empty value counts as zero showings; a non-numeric stored value makes
    // Integer.parseInt throw NumberFormatException.
    if (notificationCountForLastVersionString == null || notificationCountForLastVersionString.isEmpty()) {
      notificationCountForLastVersionString = "0";
    }
    return Integer.parseInt(notificationCountForLastVersionString);
  }

  private void save(Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {
    // Runs only after canShowNotification returned true. Example: stored 1.2 with count 1 and site
    // 1.2 gives count 2; site 1.3 replaces the stored version and resets the count to 1.
    if (lastCheckedVersion != null
        && !lastCheckedVersion.isBefore(updateSiteVersion)) {
      log.trace("Got same old version from update site");
      setUpdateNotificationCount(notificationCountForLastVersion + 1);
    } else {
      log.trace("Found new version");
      setLastKnownUpdateSiteVersion(updateSiteVersion);
      setUpdateNotificationCount(1);
    }
  }

  void setLastKnownUpdateSiteVersion(@Nullable Version version) {
    // A null version leaves the stored value unchanged.
    if (null != version) {
      IdeInstance.getInstance().storage().setString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION, version.toString());
    }
  }

  void setUpdateNotificationCount(int notificationCount) {
    IdeInstance.getInstance().storage().setString(KEY_UPDATE_NOTIFICATION_COUNT, String.valueOf(notificationCount));
  }

  HtmlMessageProducer createNotificationMessage(Version updateSiteVersion) {
    // A snapshot build of the installed plugin gets the nightly update command, and any other
    // build gets the release one.
    String updateLink = ideInstallationDTO.isSnapshot() ? "openUpdatePageNightly" : "openUpdatePageRelease";

    // The last link targets the notification type's own command and serves as the opt-out link.
    String body = String.format("JRebel %s is now available. %s<br><br>%s%s%s",
      updateSiteVersion.toString(),
      HtmlUtils.link(updateLink, "Update now"),
      HtmlUtils.link(ideInstallationDTO.getWhatsNewUrl(), "See what's new"),
      HtmlUtils.whiteSpace(4),
      HtmlUtils.link(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE.command, "Don't show this again"));

    return new HtmlMessageProducer("New JRebel available", body);
  }

  private static void sendNotification(HtmlMessageProducer notification) {
    UserNotifications.getInstance()
    .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
    .setMessage(notification)
    .setType(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
    .send();
  }

  /**
   * The installed version must be older than the site's. A notice is then shown when nothing is
   * stored, when the stored version equals the site's and the count is under the limit, or when
   * the stored version is older. Example with installed 1.0 and site 1.2: stored 1.2 with count 1
   * gives true, count 2 gives false, and stored 1.3 gives false.
   */
  boolean canShowNotification(@NotNull Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {

    if (ideInstallationDTO.getIdePluginVersion().isBefore(updateSiteVersion)) {
      if (lastCheckedVersion == null) {
        log.trace("Showing notification because first time checking and got new version");
        return true;
      } else if (lastCheckedVersion.equals(updateSiteVersion)
          && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {
        log.trace("Showing notification because haven't hit limit of notifications for same version yet");
        return true;
      } else if (lastCheckedVersion.isBefore(updateSiteVersion)) {
        log.trace("Showing notification because it's entirely new version");
        return true;
      }
    } else {
      log.trace("Not showing notification because we have newer version");
    }
    return false;
  }

  @Nullable
  protected Version getUpdateSiteVersion() {
    return PluginLatestVersion.findLatestVersion();
  }

  /**
   * Each getter reads the captured settings again, and getIdePluginVersion builds a new Version on
   * every call.
   */
  private static class IdeInstallationDTO {

    private final JRebelClientSettings settings;

    private IdeInstallationDTO() {
      this.settings = JRebelClientAdapter.getInstance().getClientSettings();
    }

    private Version getIdePluginVersion() {
      return new Version(this.settings.getIdePluginVersion());
    }

    private boolean isSnapshot() {
      return getIdePluginVersion().isSnapshot();
    }

    public Product getProduct() {
      return this.settings.getProduct();
    }

    private String getWhatsNewUrl() {
      // Locale.US keeps the lowercasing independent of the default locale, and the lowercased
      // product name becomes the last path segment.
      String name = getProduct().name().toLowerCase(Locale.US);
      return String.format("https://vendor.example/software/jrebel/whats-new/%s", name);
    }

    public boolean isValid() {
      // Only the plugin version string is checked, which is the string that getIdePluginVersion
      // and isSnapshot parse.
      return Version.isValidVersionFormat(this.settings.getIdePluginVersion());
    }

    @Override
    public String toString()
    {
      return "IdeInstallationDTO [product=" + this.settings.getProduct() + ", ideVersion=" + this.settings.getIdeVersion() + ", productVersion=" + this.settings.getIdePlatformVersion() + ", jrebelVersion=" + this.settings.getIdePluginVersion() + "]";
    }
  }

}
