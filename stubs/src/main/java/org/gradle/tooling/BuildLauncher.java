package org.gradle.tooling;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Gradle Tooling API's BuildLauncher: runs the tasks with the project's gradlew (or gradle on the
 * PATH) as a process, its output going to the given stream.
 */
public class BuildLauncher {
  private final File projectDir;
  private final List<String> tasks = new ArrayList<>();
  private final List<String> jvmArguments = new ArrayList<>();
  private File javaHome;
  private OutputStream standardOutput;
  private OutputStream standardError;
  private boolean colorOutput;

  BuildLauncher(File projectDir) {
    this.projectDir = projectDir;
  }

  public BuildLauncher forTasks(String... tasks) {
    this.tasks.addAll(Arrays.asList(tasks));
    return this;
  }

  public BuildLauncher setJavaHome(File javaHome) {
    this.javaHome = javaHome;
    return this;
  }

  public BuildLauncher setJvmArguments(String... jvmArguments) {
    this.jvmArguments.clear();
    this.jvmArguments.addAll(Arrays.asList(jvmArguments));
    return this;
  }

  public BuildLauncher setStandardOutput(OutputStream out) {
    this.standardOutput = out;
    return this;
  }

  public BuildLauncher setStandardError(OutputStream err) {
    this.standardError = err;
    return this;
  }

  public BuildLauncher setColorOutput(boolean colorOutput) {
    this.colorOutput = colorOutput;
    return this;
  }

  public void run() {
    File wrapper = new File(projectDir, "gradlew");
    List<String> command = new ArrayList<>();
    command.add(wrapper.canExecute() ? wrapper.getAbsolutePath() : "gradle");
    command.add("--console=" + (colorOutput ? "rich" : "plain"));
    command.addAll(tasks);
    ProcessBuilder builder = new ProcessBuilder(command).directory(projectDir).redirectErrorStream(standardError == standardOutput);
    if (javaHome != null) {
      builder.environment().put("JAVA_HOME", javaHome.getAbsolutePath());
    }
    if (!jvmArguments.isEmpty()) {
      builder.environment().put("GRADLE_OPTS", String.join(" ", jvmArguments));
    }
    try {
      Process process = builder.start();
      Thread err = null;
      if (standardError != standardOutput) {
        err = copyInBackground(process.getErrorStream(), standardError);
      }
      copy(process.getInputStream(), standardOutput);
      int exitCode = process.waitFor();
      if (err != null) {
        err.join();
      }
      if (exitCode != 0) {
        throw new GradleConnectionException("Build of " + tasks + " failed with exit code " + exitCode);
      }
    } catch (IOException e) {
      throw new GradleConnectionException("Could not run Gradle for " + tasks + ": " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GradleConnectionException("Interrupted");
    }
  }

  private static Thread copyInBackground(final InputStream in, final OutputStream out) {
    Thread thread = new Thread(() -> copy(in, out));
    thread.start();
    return thread;
  }

  private static void copy(InputStream in, OutputStream out) {
    byte[] buffer = new byte[8192];
    try {
      for (int n; (n = in.read(buffer)) != -1; ) {
        if (out != null) {
          out.write(buffer, 0, n);
        }
      }
    } catch (IOException e) {
      // the process went away
    }
  }
}
