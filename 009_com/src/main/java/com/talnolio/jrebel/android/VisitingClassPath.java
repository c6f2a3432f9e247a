package com.talnolio.jrebel.android;

/**
 * Visits the entries of a class path whose changes a ZipSource collects; subclasses decide what an entry holds.
 */
public abstract class VisitingClassPath implements EntryVisitor {
  protected final ZipSource source;

  protected VisitingClassPath(ZipSource source) {
    this.source = source;
  }

  @Override
  public final void accept(Resource entry) {
    visitEntry(entry);
  }

  protected abstract void visitEntry(Resource entry);
}
