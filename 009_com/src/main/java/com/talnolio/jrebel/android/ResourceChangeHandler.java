package com.talnolio.jrebel.android;

/**
 * Hands the classes of a reload on by their change: an added class is instrumented as a new reloadable class, a
 * changed one as the next version of its class.
 */
public final class ResourceChangeHandler extends ClassChangeDispatcher {

  private final EntryVisitor added;

  private final EntryVisitor changed;

  public ResourceChangeHandler(ReloadContext3 context, ChangeTracker changes, EntryVisitor added, EntryVisitor changed) {
    super(context, changes);
    this.added = added;
    this.changed = changed;
  }

  @Override
  protected void onAdded(Resource clazz) {
    added.accept(clazz);
  }

  @Override
  protected void onChanged(Resource clazz) {
    changed.accept(clazz);
  }
}
