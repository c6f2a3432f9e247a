/*
 * Stand-in for the JRebel SDK's API: where a licence comes from.
 */
package org.zeroturnaround.javarebel;

public enum LicenseSource {
  NONE, FILE, SERVER;

  /** The source as reported in usage statistics and support requests. */
  public String getCode() {
    return name();
  }
}
