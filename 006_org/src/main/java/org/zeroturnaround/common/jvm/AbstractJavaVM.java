/*
 * Derives Java version checks and a detailed version string from the property map that
 * getVersionProperties supplies. The major version number is parsed from
 * java.specification.version on first use and kept in a field, so later checks reuse it. The
 * version checks and needsRebelBootstrap rest on that number, and needsRebelBootstrap also asks
 * isIBM.
 */
package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractJavaVM implements JavaVM {

  /**
   * Stays null until the first getJavaVersionNumber call, then holds the parsed number.
   */
  private Integer javaVersionNumber = null;

  public boolean needsRebelBootstrap() {
    // True for an IBM vendor or a version below 5.
    return isIBM() || !isJava5OrLater();
  }

  @NotNull
  public String getDetailedVersion() {
    Map<String, String> props = getVersionProperties();
    String vmName = props.get("java.vm.name");
    String vmVersion = props.get("java.vm.version");
    String vmInfo = props.get("java.vm.info");
    String vmVendor = props.get("java.vm.vendor");
    String osArch = props.get("os.arch");
    return JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
  }

  public boolean isIBM() {
    String vendor = getVersionProperties().get("java.vm.vendor");
    // The match is case-sensitive and may fall anywhere in the vendor string.
    return vendor != null && vendor.contains("IBM");
  }

  public boolean isJava5OrLater() {
    return getJavaVersionNumber() >= 5;
  }

  @Override
  public boolean isJava6OrLater() {
    return getJavaVersionNumber() >= 6;
  }

  @Override
  public boolean isJava9OrLater() {
    return getJavaVersionNumber() >= 9;
  }

  @Override
  public int getJavaVersionNumber() {
    if (javaVersionNumber == null) {
      javaVersionNumber = lookupJavaVersionNumber();
    }
    return javaVersionNumber;
  }

  private int lookupJavaVersionNumber() {
    String version = getVersionProperties().get("java.specification.version"); // it's 1.6 etc
    // The old form "1.6" splits to give 6, while "9" or "14" has no dot and is parsed whole.
    if (version.indexOf('.') != -1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    }
    return Integer.parseInt(version);
  }
}
