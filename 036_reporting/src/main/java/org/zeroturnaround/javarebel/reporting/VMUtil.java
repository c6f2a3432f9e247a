package org.zeroturnaround.javarebel.reporting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the JVM runs in, for remote (cloud) reports.
 */
public class VMUtil {

  public static boolean runsInDocker() {
    if (new File("/.dockerenv").exists()) {
      return true;
    }
    try {
      return new String(Files.readAllBytes(new File("/proc/1/cgroup").toPath()), StandardCharsets.UTF_8).contains("docker");
    } catch (IOException e) {
      return false;
    } catch (SecurityException e) {
      return false;
    }
  }

  public static boolean isVagrantDetected() {
    try {
      return "vagrant".equals(System.getProperty("user.name")) || new File("/vagrant").isDirectory();
    } catch (SecurityException e) {
      return false;
    }
  }
}
