/*
 * Final consistency pass: for resources handed to onChanged or onAdded, it asks the checksum
 * tracker again and aborts with FileConflictException unless the file still reads as UNCHANGED.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.FileConflictException;

public final class ChangedResourceChecker extends ClassChangeDispatcher {

  private final ChecksumTracker state;

  public ChangedResourceChecker(ReloadContext3 ctx, ChangeTracker changes, ChecksumTracker state) {
    super(ctx, changes);
    this.state = state;
  }

  @Override
  public final void onChanged(Resource resource) {
    checkUnchanged(resource);
  }

  @Override
  public final void onAdded(Resource resource) {
    checkUnchanged(resource);
  }

  private void checkUnchanged(Resource resource) {
    // Any status other than UNCHANGED means the content no longer matches what the tracker holds.
    if (state.update2(resource) != ChangeStatus.UNCHANGED) {
      logger.debug("Resource {} was changed again.", resource.getName());
      throw new FileConflictException("Resource was changed during processing.");
    }
  }
}
