/*
 * Stand-in for the JRebel agent's API: file events for directories that plug-ins watch.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ResourceIntegration {

  /** Whether file events are delivered at all. */
  boolean isEnabled();

  /** Watches the directory; false when it can't be watched. */
  boolean addFileListener(File dir, FileEventListener listener);

  void removeFileListener(FileEventListener listener);
}
