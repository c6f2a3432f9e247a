package com.intellij.openapi.projectRoots;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.JavaParameters;

/** Stand-in for IntelliJ IDEA's JdkUtil: the command line that starts a JVM with the given parameters. */
public class JdkUtil {
  public static GeneralCommandLine setupJVMCommandLine(String exePath, JavaParameters javaParameters, boolean forceDynamicClasspath) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(exePath);
    for (String parameter : javaParameters.getVMParametersList().getList()) commandLine.addParameter(parameter);
    commandLine.addParameter("-classpath");
    commandLine.addParameter(javaParameters.getClassPath().getPathsString());
    commandLine.addParameter(javaParameters.getMainClass());
    for (String parameter : javaParameters.getProgramParametersList().getList()) commandLine.addParameter(parameter);
    if (javaParameters.getWorkingDirectory() != null) commandLine.setWorkDirectory(javaParameters.getWorkingDirectory());
    if (javaParameters.getEnv() != null) commandLine.getEnvironment().putAll(javaParameters.getEnv());
    return commandLine;
  }
}
