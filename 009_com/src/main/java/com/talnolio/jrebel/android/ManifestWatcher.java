/*
 * Holds the runtime, checksum store and listener that manifest checks need, and offers a static
 * pass that records every Android manifest resource into a tracker. PeClosure2 uses this class's
 * logger and listenerHub to report manifest changes found later.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestWatcher {

  static final Logger logger = LoggerFactory.getLogger(ManifestWatcher.class);

  public final AppRuntime runtime;
  public final ResourceChecksumState resourceStore;
  final Listener listenerHub;

  public ManifestWatcher(AppRuntime runtime, ResourceChecksumState resourceStore, Listener listenerHub) {
    this.runtime = runtime;
    this.resourceStore = resourceStore;
    this.listenerHub = listenerHub;
  }

  /**
   * Builds a baseline: each manifest goes through record rather than update2, so nothing is
   * reported as changed during this pass.
   */
  public static void watchManifest(ResourceSet resourceSet, ChecksumTracker tracker) throws IOException {
    resourceSet.androidManifests.forEachResource(new EntryVisitor() {
      @Override
      public final void accept(Resource input) {
        tracker.record(input);
      }
    });
  }

}
