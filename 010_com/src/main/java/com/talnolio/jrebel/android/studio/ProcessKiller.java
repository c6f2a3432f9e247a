/*
 * Stops the process behind an IDE process handler. A killable handler whose termination is already
 * under way is killed outright; any other non-null handler is asked to destroy its process.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.KillableProcess;
import com.intellij.execution.process.ProcessHandler;

import org.slf4j.Logger;

public class ProcessKiller {
  private static final Logger LOG = LogFactory.getLogger(ProcessKiller.class);

  public static void forceQuit(ProcessHandler processHandler) {
    // instanceof is false for null, so a null handler fails both tests and nothing happens.
    if (processHandler instanceof KillableProcess && processHandler.isProcessTerminating()) {
      LOG.d("Process termination was requested, but it's still alive in this case 'force quit' will be performed");
      ((KillableProcess) processHandler).killProcess();
    }
    else if (processHandler != null) {
      LOG.d("Performing force quit for service");
      processHandler.destroyProcess();
    }
  }
}
