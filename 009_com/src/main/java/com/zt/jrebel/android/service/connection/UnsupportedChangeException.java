/*
 * Tells the user to relaunch the app after this run already connected.
 */
package com.zt.jrebel.android.service.connection;

public class UnsupportedChangeException extends IllegalApplicationStateException {

  public UnsupportedChangeException(String message) {
    super(message);
  }
}
