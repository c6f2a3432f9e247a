package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * Makes the licence a seat lease stands for.
 */
final class LicenseFactory {

  static ServerLicense createServerLicense(OfflineLease lease) {
    ServerLicense license = new ServerLicense(lease);
    license.withType(lease.isEvaluationLicense() ? LicenseType.EVALUATION : LicenseType.FLOATING);
    return license;
  }
}
