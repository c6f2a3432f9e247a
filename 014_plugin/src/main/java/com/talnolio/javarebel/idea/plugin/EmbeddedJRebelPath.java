package com.talnolio.javarebel.idea.plugin;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;

/**
 * The jrebel.jar embedded in the plug-in: lib/jrebel/jrebel.jar in the plug-in's directory.
 */
public class EmbeddedJRebelPath {

  public static String getRebelPath() {
    File pluginDir = PluginManager.getPlugin(PluginId.getId("JRebelPlugin")).getPath();
    return new File(pluginDir, "lib/jrebel/jrebel.jar").getAbsolutePath();
  }
}
