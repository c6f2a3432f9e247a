package com.talnolio.jrebel.android;

/**
 * The resource ids of a binary XML document, bound to the strings of its pool.
 */
public final class ResourceTable {
  public final StringPoolBuilder pool;

  public ResourceTable(StringPoolBuilder pool) {
    this.pool = pool;
  }
}
