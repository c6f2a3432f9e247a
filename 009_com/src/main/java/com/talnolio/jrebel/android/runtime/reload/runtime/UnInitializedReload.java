package com.talnolio.jrebel.android.runtime.reload.runtime;

/**
 * A reload of a class that was not initialized yet: its accessor is created when the class is first used.
 */
public final class UnInitializedReload {

  private final String accessorDotName;
  private final ReloadChangeSet changeset;

  public UnInitializedReload(String accessorDotName, ReloadChangeSet changeset) {
    this.accessorDotName = accessorDotName;
    this.changeset = changeset;
  }

  public final String getAccessorDotName() {
    return this.accessorDotName;
  }

  public final ReloadChangeSet getChangeset() {
    return this.changeset;
  }
}
