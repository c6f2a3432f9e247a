package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

/**
 * The part of JRebel for Android (IDE or service) and its version, as crash reports name them.
 */
public class BuildInfo {

  private final String component;
  private final JRebelVersion version;

  public BuildInfo(String component, JRebelVersion version) {
    this.component = component;
    this.version = version;
  }

  public String getComponent() {
    return component;
  }

  public JRebelVersion getVersion() {
    return version;
  }
}
