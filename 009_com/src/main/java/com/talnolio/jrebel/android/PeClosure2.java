/*
 * Visitor that checks each resource against a checksum tracker and, when update2 reports anything
 * other than UNCHANGED, logs a restart notice, messages the watcher's listener and sets the shared
 * flag.
 */
package com.talnolio.jrebel.android;

import org.apache.commons.lang3.mutable.MutableBoolean;

public final class PeClosure2 implements EntryVisitor {

  private ChecksumTracker tracker;
  private MutableBoolean changed;
  private ManifestWatcher watcher;

  public PeClosure2(ManifestWatcher watcher, ChecksumTracker tracker, MutableBoolean changed) {
    this.watcher = watcher;
    this.tracker = tracker;
    this.changed = changed;
  }

  @Override
  public final void accept(Resource input) {
    if (tracker.update2(input) != ChangeStatus.UNCHANGED) {
      ManifestWatcher.logger.info("AndroidManifest.xml has been updated. To apply the changes, please restart JRebel for Android.");
      watcher.listenerHub.onMessage("AndroidManifest.xml has been updated");
      // The flag is only ever set here, never cleared, so one changed manifest marks the whole
      // visit as changed.
      changed.setTrue();
    }
  }

}
