package com.talnolio.jrebel.support.resource.virtual.pattern;

public interface PathMatcher {

  boolean isPattern(String path);

  boolean match(String pattern, String path);

  boolean matchStart(String pattern, String path);
}
