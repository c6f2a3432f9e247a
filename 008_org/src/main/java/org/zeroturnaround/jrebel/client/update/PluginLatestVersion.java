package org.zeroturnaround.jrebel.client.update;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The newest stable plug-in version, from the provider the IDE set at start-up (CommonStartup).
 */
public final class PluginLatestVersion {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PluginLatestVersion.class);

  private static volatile PluginLatestVersionProvider provider;

  private PluginLatestVersion() {
  }

  public static void init(PluginLatestVersionProvider latestVersionProvider) {
    provider = latestVersionProvider;
  }

  /** @return the newest stable version, or null if it can't be told */
  public static Version findLatestVersion() {
    PluginLatestVersionProvider current = provider;
    if (current == null) {
      return null;
    }
    try {
      return current.getLatestVersion();
    } catch (Exception e) {
      log.warn("Cannot find the latest plug-in version: {}", e.getMessage());
      return null;
    }
  }

  /** Whether the installed plug-in is older than the newest stable one. */
  public static boolean isOutdated(Version installed) {
    Version latest = findLatestVersion();
    return latest != null && installed.isBefore(latest);
  }
}
