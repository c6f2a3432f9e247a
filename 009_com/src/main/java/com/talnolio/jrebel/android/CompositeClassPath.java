/*
 * Combines several resource containers in the given order. find returns the first non-null match,
 * so earlier containers shadow later ones. forEachResource visits every container in turn, so a
 * name present in two containers is visited twice. With no containers, find returns null and
 * nothing is visited.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.Arrays;

public final class CompositeClassPath implements ResourceContainer {

  private final ResourceContainer[] classPaths;

  public CompositeClassPath(ResourceContainer... classPaths) {
    this.classPaths = classPaths;
  }

  @Override
  public final Resource find(String name) {
    for (ResourceContainer classPath : classPaths) {
      Resource result;
      if ((result = classPath.find(name)) != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) throws IOException {
    for (ResourceContainer classPath : classPaths) {
      classPath.forEachResource(visitor);
    }
  }

  @Override
  public final void close() {
    // Every container is closed even if an earlier one fails. Only the first IOException is kept
    // and rethrown unchecked at the end; later ones are dropped.
    IOException e = null;
    for (ResourceContainer classPath : classPaths) {
      try {
        classPath.close();
      } catch (IOException caught) {
        if (e == null) {
          e = caught;
        }
      }
    }

    if (e != null) {
      sneakyThrow(e);
    }
  }

  @Override
  public final String toString() {
    return Arrays.toString(classPaths);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
