package com.talnolio.jrebel.android;

import net.dongliu.apk.parser.struct.StringPoolHeader;

/**
 * The string pool read from a binary XML document, and its header.
 */
public final class StringPoolHolder {
  public StringPoolHeader header;
  public final StringPoolBuilder pool;

  public StringPoolHolder(StringPoolBuilder pool) {
    this.pool = pool;
  }
}
