/*
 * Collects the values that prefill the license activation panel. getInitialData reloads the
 * configuration, then reads the license file, server URL, e-mail and preferred license type from
 * it. It adds the stored authentication token from preferences and packs everything with the
 * e-mail dialog flag into a Data object.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class InitialDataProvider {

  private final PreferencesWrapper preferences;
  private final JRebelConfiguration configuration;

  /**
   * volatile so a value set on one thread is seen by getInitialData running on another.
   */
  private volatile boolean isEmailRequestingDialog;

  public InitialDataProvider(PreferencesWrapper preferences, JRebelConfiguration configuration) {
    this.preferences = preferences;
    this.configuration = configuration;
  }

  public void setEmailRequestingDialog(boolean value) {
    this.isEmailRequestingDialog = value;
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    // Reloaded before each read so the panel shows current settings rather than values cached from
    // an earlier call.
    configuration.reinit();

    String token = getActivationCode();
    File licenseFile = configuration.licenseFile().getValueOrDefault();
    String serverUrl = configuration.licenseServerUrl().getValueOrDefault();
    String userEmail = configuration.licenseServerEmail().getValueOrDefault();

    JRebelLicenseActivationPanel.Mode mode;
    // 0 prefers the license file, 1 the license server
    switch (configuration.preferredLicense().getValueOrDefault()) {
      case 0:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
        break;
      case 1:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
        break;
      // Any other stored value also falls back to the license server.
      default:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
    }

    return new JRebelLicenseActivationPanel.Data(
        mode, token, licenseFile, serverUrl, userEmail, isEmailRequestingDialog);
  }

  private String getActivationCode() {
    byte[] token = preferences.getPrefs().getBytes("jr_authentication_token");
    // The token is stored as raw bytes; it is encoded to Base64 text for display, or becomes empty
    // when no token is stored.
    return token == null ? "" : Base64.encodeBase64String(token);
  }
}
