/*
 * Stand-in for the JRebel SDK's API: the kinds of JRebel licence.
 */
package org.zeroturnaround.javarebel;

public enum LicenseType {
  UNLICENSED, EVALUATION, PERSONAL, BASE, FULL, ENTERPRISE, DEDICATED, FLOATING, MANAGED
}
