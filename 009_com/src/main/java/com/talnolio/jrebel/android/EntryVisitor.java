/*
 * Callback that receives each resource while a container is iterated.
 */
package com.talnolio.jrebel.android;

public interface EntryVisitor {
  void accept(Resource resource);
}
