/*
 * Wraps a resource container so that every entry whose name ends in .class is replaced by a
 * RetryingClassFile around it. This holds whether the entry was found by name or met during
 * iteration. All other entries, and a null result, pass through unchanged.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

public final class RetryClassPath extends ResourceDelegate {

  public RetryClassPath(ResourceContainer delegate) {
    super(delegate);
  }

  @Override
  public final Resource find(String name) {
    return wrapEntry(super.find(name));
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) throws IOException {
    super.forEachResource(new RetryingVisitor(visitor));
  }

  static private Resource wrapEntry(Resource entry) {
    if (entry == null) return null;
    String name = entry.getName();
    if (!name.endsWith(".class")) return entry;
    return new RetryingClassFile(entry);
  }

  @Override
  public final String toString() {
    return "Retry[" + super.toString() + "]";
  }

  /**
   * Entry visitor that wraps class entries with {@link RetryingClassFile}.
   */
  final class RetryingVisitor implements EntryVisitor {

    private final EntryVisitor delegate;

    public RetryingVisitor(EntryVisitor delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void accept(Resource entry) {
      // Iteration wraps each entry the same way find does, so visitors never receive a bare class
      // entry.
      delegate.accept(wrapEntry(entry));
    }

  }

}
