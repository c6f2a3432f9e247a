package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

/**
 * Follows a nightly build download (the IDE's progress dialog) and may cancel it.
 */
public interface NightlySetupListener {

  boolean isCancelled();

  void onStateChange(NightlyDownloadState state);

  void onAgentReady(File agent);
}
