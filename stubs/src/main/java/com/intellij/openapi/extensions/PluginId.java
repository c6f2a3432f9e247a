package com.intellij.openapi.extensions;

/** Stand-in for IntelliJ IDEA's PluginId. */
public class PluginId {
  private final String idString;

  private PluginId(String idString) {
    this.idString = idString;
  }

  public static PluginId getId(String idString) {
    return new PluginId(idString);
  }

  public String getIdString() {
    return idString;
  }
}
