package org.zeroturnaround.jrebel.jersey;

/**
 * Jersey's ScanningResourceConfig as JerseyReloader sees it (JerseyPlugin adds it): the scanner of its packages.
 */
public interface JrScanningResourceConfig {

  Object getScanner();
}
