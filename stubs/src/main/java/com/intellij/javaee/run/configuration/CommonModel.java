package com.intellij.javaee.run.configuration;

import com.intellij.javaee.appServerIntegrations.ApplicationServer;

/** Stand-in for IntelliJ IDEA Ultimate's CommonModel: an application server run configuration. */
public interface CommonModel {
  ApplicationServer getApplicationServer();

  ServerModel getServerModel();
}
