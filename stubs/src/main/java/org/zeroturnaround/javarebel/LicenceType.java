/*
 * Stand-in for the JRebel SDK's API: the kinds of JRebel licence, under the older spelling that older code uses.
 */
package org.zeroturnaround.javarebel;

public enum LicenceType {
  UNLICENSED, EVALUATION, PERSONAL, BASE, FULL, ENTERPRISE, DEDICATED, FLOATING, MANAGED
}
