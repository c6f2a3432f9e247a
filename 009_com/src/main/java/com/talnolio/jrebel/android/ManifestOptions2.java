package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.test.JRebelManifestInfo;

/**
 * Options for modifying an AndroidManifest.xml file of an application.
 */
public final class ManifestOptions2 extends JRebelManifestInfo {
  /**
   * When true, the injector adds a uses-library entry for android.test.runner inside application.
   */
  public boolean includeTestRunner;
  public String targetPackage;
  public boolean enableAgentLog;
}
