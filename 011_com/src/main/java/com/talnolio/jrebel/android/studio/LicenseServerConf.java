/*
 * An immutable value holding an activation URL, a user email and whether a license server is used.
 * It is built only through create or the shared empty instance.
 */
package com.talnolio.jrebel.android.studio;

public class LicenseServerConf {
  /**
   * A single shared instance with null URL and email and the flag false. Every call to empty
   * returns this same object.
   */
  private static final LicenseServerConf EMPTY = new LicenseServerConf(null, null, false);

  private final String activationUrl;
  private final String userEmail;
  private final boolean usingLicenseServer;

  private LicenseServerConf(String activationUrl, String userEmail, boolean usingLicenseServer) {
    this.activationUrl = activationUrl;
    this.userEmail = userEmail;
    this.usingLicenseServer = usingLicenseServer;
  }

  public String getActivationUrl() {
    return activationUrl;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public boolean isUsingLicenseServer() {
    return usingLicenseServer;
  }

  public static LicenseServerConf empty() {
    return EMPTY;
  }

  public static LicenseServerConf create(String url, String email, boolean using) {
    return new LicenseServerConf(url, email, using);
  }

  @Override
  public String toString() {
    // Null fields print as 'null' inside the quotes.
    return "LicenseServerConf{" +
        "activationUrl='" + activationUrl + '\'' +
        ", userEmail='" + userEmail + '\'' +
        ", usingLicenseServer=" + usingLicenseServer +
        '}';
  }
}
