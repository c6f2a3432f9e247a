/*
 * Read-only view over a LicenseServerConf that reports whether a license server is in use and
 * exposes its activation URL and user email, returning an empty string in place of null.
 */
package com.talnolio.jrebel.android.studio;

public class ServerConfigView {
  private final LicenseServerConf source;

  public ServerConfigView(LicenseServerConf source) {
    this.source = source;
  }

  public boolean isActive() {
    return source.isUsingLicenseServer();
  }

  public String getFirstText() {
    if (source.getActivationUrl() == null) {
      return "";
    } else {
      return source.getActivationUrl();
    }
  }

  public String getSecondText() {
    if (source.getUserEmail() == null) {
      return "";
    } else {
      return source.getUserEmail();
    }
  }
}
