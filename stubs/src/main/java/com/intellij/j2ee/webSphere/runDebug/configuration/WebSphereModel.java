package com.intellij.j2ee.webSphere.runDebug.configuration;

import com.intellij.javaee.run.configuration.ServerModel;

/** Stand-in for IntelliJ IDEA Ultimate's WebSphereModel: the profile, cell, node and server that a run starts. */
public class WebSphereModel implements ServerModel {
  public String PROFILE_PATH = "";
  public String CELL_NAME = "";
  public String NODE_NAME = "";
  public String SERVER_NAME = "";
}
