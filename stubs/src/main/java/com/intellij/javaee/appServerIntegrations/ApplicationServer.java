package com.intellij.javaee.appServerIntegrations;

/** Stand-in for IntelliJ IDEA Ultimate's ApplicationServer: an installed server and its data (home, ...). */
public class ApplicationServer {
  private final Object persistentData;

  public ApplicationServer(Object persistentData) {
    this.persistentData = persistentData;
  }

  public Object getPersistentData() {
    return persistentData;
  }
}
