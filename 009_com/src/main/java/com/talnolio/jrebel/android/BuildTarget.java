package com.talnolio.jrebel.android;

public final class BuildTarget {
  public final DeviceSession device;
  public final String appId;
  public final SigningConfig signingConfig;

  public BuildTarget(DeviceSession device, String appId, SigningConfig signingConfig) {
    this.device = device;
    this.appId = appId;
    this.signingConfig = signingConfig;
  }
}
