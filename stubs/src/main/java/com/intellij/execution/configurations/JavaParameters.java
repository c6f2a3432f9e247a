package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for IntelliJ IDEA's JavaParameters: how a JVM is started. */
public class JavaParameters {
  private final ParametersList vmParameters = new ParametersList();
  private final ParametersList programParameters = new ParametersList();
  private final com.intellij.util.PathsList classPath = new com.intellij.util.PathsList();
  private String workingDirectory;
  private com.intellij.openapi.projectRoots.Sdk jdk;
  private String mainClass;
  private Map<String, String> env;

  public ParametersList getVMParametersList() {
    return vmParameters;
  }

  public ParametersList getProgramParametersList() {
    return programParameters;
  }

  public com.intellij.util.PathsList getClassPath() {
    return classPath;
  }

  public String getMainClass() {
    return mainClass;
  }

  public void setMainClass(String mainClass) {
    this.mainClass = mainClass;
  }

  public Map<String, String> getEnv() {
    return env;
  }

  public void setEnv(Map<String, String> env) {
    this.env = env;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public com.intellij.openapi.projectRoots.Sdk getJdk() {
    return jdk;
  }

  public void setJdk(com.intellij.openapi.projectRoots.Sdk jdk) {
    this.jdk = jdk;
  }

  /** Sets the environment of the JVM: added to the IDE's (passParentEnvs) or alone. */
  public void setupEnvs(Map<String, String> envs, boolean passParentEnvs) {
    Map<String, String> result = new java.util.HashMap<String, String>(passParentEnvs ? System.getenv() : java.util.Collections.<String, String>emptyMap());
    result.putAll(envs);
    this.env = result;
  }
}
