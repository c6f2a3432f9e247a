package com.talnolio.javarebel;

/**
 * What a lease is asked for with: the user's e-mail, the installation's GUID, and the e-mail and GUID it had before.
 */
final class LeaseRequest {

  final String email;
  /** the GUID the lease is asked for */
  final String clientName;
  /** the user id the licence server knows the user by: the e-mail */
  final String clientId;
  final String oldDefinedUserId;
  final String oldGuid;
  final String licenseKey = null;
  final String clientSecret = null;
  final String installationGuid;

  LeaseRequest(String email, String guid, String oldEmail, String installationGuid) {
    this.email = email;
    this.clientName = guid;
    this.clientId = email;
    this.oldDefinedUserId = oldEmail;
    this.oldGuid = installationGuid;
    this.installationGuid = installationGuid;
  }

  boolean hasClientCredentials() {
    return licenseKey != null && clientSecret != null;
  }
}
