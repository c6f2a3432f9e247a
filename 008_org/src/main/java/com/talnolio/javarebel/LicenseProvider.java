package com.talnolio.javarebel;

/**
 * A place a licence is read from (a licence file, the licence server).
 */
public interface LicenseProvider {

  /** @return the licence found, or null if there is none. */
  License load() throws LicensingException;
}
