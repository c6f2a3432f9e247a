package com.talnolio.jrebel.android.studio;

/**
 * The metrics property of the plug-in's status.
 */
class PluginStatusProperties implements PropertiesContributor {
  private final PluginStatus status;

  PluginStatusProperties(PluginStatus status) {
    this.status = status;
  }

  @Override
  public void accept(EventProperties.Builder builder) {
    builder.putProperty("Plugin status", PropertyValue2.ofString(status.name()));
  }
}
