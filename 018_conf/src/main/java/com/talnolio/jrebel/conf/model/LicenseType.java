/*
 * Lists the four license kinds, with no behaviour attached.
 */
package com.talnolio.jrebel.conf.model;

public enum LicenseType {
  LICENSE_FILE,
  LICENSE_KEY,
  LICENSE_MYJREBEL,
  LICENSE_EVALUATION
}
