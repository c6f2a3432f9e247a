/*
 * Runnable that hands one license server client back to its lease manager so the manager loads
 * that client's features.
 */
package com.talnolio.javarebel;

final class FeatureLoadTask implements Runnable {

  private LicenseServerClient client;

  private LeaseManager owner;

  FeatureLoadTask(final LeaseManager owner, final LicenseServerClient client) {
    this.owner = owner;
    this.client = client;
  }

  @Override
  public void run() {
    owner.loadClientFeatures(client);
  }
}
