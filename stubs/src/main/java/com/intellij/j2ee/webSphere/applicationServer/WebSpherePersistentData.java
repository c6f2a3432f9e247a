package com.intellij.j2ee.webSphere.applicationServer;

/** Stand-in for IntelliJ IDEA Ultimate's WebSpherePersistentData: a WebSphere installation. */
public class WebSpherePersistentData {
  public String WEBSPHERE_APPSERVER_HOME = "";
}
