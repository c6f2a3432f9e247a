package com.talnolio.jrebel.android;

/**
 * The resources of a class path that the filter does not accept: the app's classes that are loaded as libraries.
 */
public final class ClassFilterResources extends ResourceDelegate {
  public ClassFilterResources(ResourceContainer classPath, ClassNameFilter filter) {
    super(new FilteredClassPath(classPath, path -> !filter.accepts(path)));
  }
}
