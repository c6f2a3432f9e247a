/*
 * Stand-in for the JRebel SDK's API: where a licence comes from.
 */
package org.zeroturnaround.javarebel;

public enum LicenseSource {
  NONE, FILE, SERVER
}
