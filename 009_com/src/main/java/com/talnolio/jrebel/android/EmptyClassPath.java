/*
 * Resource container with no content: find always returns null, iteration visits nothing and close
 * does nothing.
 */
package com.talnolio.jrebel.android;

public final class EmptyClassPath implements ResourceContainer {

  @Override
  public final Resource find(String name) {
    return null;
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) {
  }

  @Override
  public final void close() {
  }

}
