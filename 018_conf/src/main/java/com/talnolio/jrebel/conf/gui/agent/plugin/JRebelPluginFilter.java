package com.talnolio.jrebel.conf.gui.agent.plugin;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and jar files in the custom plugin file chooser.
 */
public class JRebelPluginFilter extends FileFilter {

  private static final JRebelPluginFilter INSTANCE = new JRebelPluginFilter();

  public static JRebelPluginFilter getInstance() {
    return INSTANCE;
  }

  public boolean accept(File file) {
    return file.isDirectory() || file.getName().toLowerCase().endsWith(".jar");
  }

  public String getDescription() {
    return "JRebel plugins (*.jar)";
  }
}
