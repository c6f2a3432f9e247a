/*
 * Immutable holder for the manifest flag that controls agent logging.
 */
package com.talnolio.jrebel.android;

public final class ManifestOptions {

  final boolean enableAgentLog;

  public ManifestOptions(boolean disableLogBuilder, ProjectPaths2 projectPaths2) {
    this.enableAgentLog = disableLogBuilder;
  }
}
