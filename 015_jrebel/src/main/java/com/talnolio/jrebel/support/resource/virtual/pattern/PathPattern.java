package com.talnolio.jrebel.support.resource.virtual.pattern;

/**
 * Decides whether a relative resource path is included.
 */
public interface PathPattern {

  boolean match(String path);

  /**
   * @return whether paths under {@code path} may match
   */
  boolean matchStart(String path);

  boolean match(String path, boolean fullMatch);
}
