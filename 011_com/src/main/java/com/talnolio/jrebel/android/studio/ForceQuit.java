/*
 * Stops the process behind an IntelliJ ProcessHandler, and escalates to a hard kill when an
 * earlier stop request has not finished yet.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.KillableProcess;
import com.intellij.execution.process.ProcessHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for "force quit" operation.
 *
 */
public class ForceQuit {
    private static final Logger log = LoggerFactory.getLogger(ForceQuit.class);

    /**
     * Quits the process.
     *
     * @param processHandler  the process handler to use
     */
    public static void forceQuit(ProcessHandler processHandler) {
        // A null handler fails the instanceof test and the second check, so null does nothing. A
        // killable handler that is not yet terminating first gets the normal destroyProcess.
        if ((processHandler instanceof KillableProcess) && processHandler.isProcessTerminating()) {
            log.debug("Process termination was requested, but it's still alive in this case 'force quit' will be performed");
            ((KillableProcess)processHandler).killProcess();
        } else if (processHandler != null) {
            log.debug("Performing force quit for service");
            processHandler.destroyProcess();
        }
    }
}
