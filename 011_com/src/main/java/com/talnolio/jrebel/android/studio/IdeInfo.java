package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.application.ApplicationInfo;

/**
 * The metrics properties of the IDE the plug-in runs in.
 */
public class IdeInfo implements PropertiesContributor {

  private final ApplicationInfo info;

  public IdeInfo(ApplicationInfo info) {
    this.info = info;
  }

  @Override
  public void accept(EventProperties.Builder builder) {
    builder.putProperty("IDE", PropertyValue2.ofString(info.getVersionName()));
    builder.putProperty("IDE Version", PropertyValue2.ofString(String.valueOf(info.getBuild())));
  }
}
