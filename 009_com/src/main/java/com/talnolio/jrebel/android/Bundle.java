package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;

/**
 * One bundle of classes for the agent: its info (an InitClassInfo for the first load, a DiffClassInfo for the
 * changes since) and the section of the reload work directory its archives are written into.
 */
public final class Bundle {
  final BundleSession session;
  final DiffClassInfo diffInfo;

  Bundle(BundleSession session, DiffClassInfo diffInfo) {
    this.session = session;
    this.diffInfo = diffInfo;
  }

  @Override
  public final String toString() {
    return "Bundle(" + diffInfo.getFilename() + " " + diffInfo.versionId + ", " + session.directory + ")";
  }
}
