package com.talnolio.jrebel.support.resource.virtual.pattern;

/**
 * The pattern of a directory with no includes and no excludes: every path matches.
 */
public final class NopPathPattern implements PathPattern {

  public static final NopPathPattern INSTANCE = new NopPathPattern();

  private NopPathPattern() {
  }

  @Override
  public boolean match(String path) {
    return true;
  }

  @Override
  public boolean matchStart(String path) {
    return true;
  }

  @Override
  public boolean match(String path, boolean fullMatch) {
    return true;
  }

  @Override
  public String toString() {
    return " []";
  }
}
