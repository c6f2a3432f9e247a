/*
 * Immutable holder for the device, application id and signing settings of one build.
 */
package com.talnolio.jrebel.android;

public final class BuildTarget {
  public final DeviceSession device;
  public final String appId;
  public final SigningSettings signingConfig;

  public BuildTarget(DeviceSession device, String appId, SigningSettings signingConfig) {
    this.device = device;
    this.appId = appId;
    this.signingConfig = signingConfig;
  }
}
