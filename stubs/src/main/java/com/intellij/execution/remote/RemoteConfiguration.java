package com.intellij.execution.remote;

import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;

/** Stand-in for IntelliJ IDEA's RemoteConfiguration: attaching to a JVM started elsewhere. */
public abstract class RemoteConfiguration implements RunConfiguration, ModuleRunProfile {
  public String HOST = "localhost";
  public String PORT = "5005";
  public boolean USE_SOCKET_TRANSPORT = true;
  public boolean SERVER_MODE = false;
}
