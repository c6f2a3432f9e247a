package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;

/** Stand-in for IntelliJ IDEA's PluginException: an error attributed to a plug-in. */
public class PluginException extends RuntimeException {
  private final PluginId pluginId;

  public PluginException(String message, PluginId pluginId) {
    super(message);
    this.pluginId = pluginId;
  }

  public PluginId getPluginId() {
    return pluginId;
  }
}
