package com.talnolio.jrebel.android;

import java.util.UUID;

/**
 * Ids of the resource bundles, by which the agent tells which bundles it holds.
 */
public final class VersionIdGenerator {

  public static String nextId() {
    return UUID.randomUUID().toString();
  }
}
