package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Runs an adb command whose failure does not matter (clean-ups).
 */
public final class CommandRunner {
    private static final Logger log = LoggerFactory.getLogger(CommandRunner.class);

    public static void run(ProcessExecutor command) {
        try {
            AdbRunner.execute(command);
        } catch (RuntimeException e) {
            log.debug("Ignoring failure of {}: {}", command.getCommand(), e.toString());
        }
    }
}
