/*
 * Caches the installation GUID in a volatile static that is loaded once, when the class is
 * initialized, from LicensePreferences. If no GUID is stored yet, one is generated and saved
 * first. The setter writes to preferences and then updates the cache, and it ignores null or empty
 * values after logging them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class InstallationGuid {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
  private static volatile String installationGuid = loadInstallationGuid();

  private static String loadInstallationGuid() {
    String installationGuid = LicensePreferences.getInstance().getInstallationGuid();
    if (installationGuid == null) {
      LicensePreferences.getInstance().ensureInstallationIds();
      // This re-reads instead of using a returned value, so it picks up whichever GUID the store
      // kept, even if another writer's transaction won.
      installationGuid = LicensePreferences.getInstance().getInstallationGuid();
    }
    else {
      LOG.info("Current installation GUID is " + installationGuid);
    }
    return installationGuid;
  }

  public static String getInstallationGuid() {
    return installationGuid;
  }

  public static void setInstallationGuid(String guid) {
    if (guid == null || guid.isEmpty()) {
      LOG.warn("Replace installation GUID: unset. Installation GUID will not be updated.");
    }
    else {
      LicensePreferences.getInstance().setInstallationGuid(guid);
      installationGuid = guid;
    }
  }
}
