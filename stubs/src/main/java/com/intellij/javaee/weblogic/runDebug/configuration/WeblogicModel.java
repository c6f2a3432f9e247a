package com.intellij.javaee.weblogic.runDebug.configuration;

import com.intellij.javaee.run.configuration.ServerModel;

/** Stand-in for IntelliJ IDEA Ultimate's WeblogicModel. */
public class WeblogicModel implements ServerModel {
  public int VERSION_MAJOR = 10;

  public boolean isVersion9OrLater() {
    return VERSION_MAJOR >= 9;
  }
}
