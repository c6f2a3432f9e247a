package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for IntelliJ IDEA's JavaParameters: how a JVM is started. */
public class JavaParameters {
  private final ParametersList vmParameters = new ParametersList();
  private final ParametersList programParameters = new ParametersList();
  private final List<String> classPath = new ArrayList<String>();
  private String mainClass;
  private Map<String, String> env;

  public ParametersList getVMParametersList() {
    return vmParameters;
  }

  public ParametersList getProgramParametersList() {
    return programParameters;
  }

  public List<String> getClassPath() {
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
}
