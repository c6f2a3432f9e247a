package com.zt.jrebel.android.studio.compat;

/**
 * The Gradle model of the project is missing or out of date: the project must be synced with Gradle first.
 */
public class SyncRequiredException extends Exception {

  public SyncRequiredException() {
    super("Gradle project sync required");
  }
}
