package com.intellij.openapi.util;

/** Stand-in for IntelliJ IDEA's BuildNumber. */
public class BuildNumber {
  private final String productCode;
  private final int baselineVersion;
  private final int buildNumber;

  public BuildNumber(String productCode, int baselineVersion, int buildNumber) {
    this.productCode = productCode;
    this.baselineVersion = baselineVersion;
    this.buildNumber = buildNumber;
  }

  public String asString() {
    return productCode + "-" + baselineVersion + "." + buildNumber;
  }
}
