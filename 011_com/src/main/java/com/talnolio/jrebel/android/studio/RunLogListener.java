/*
 * Classifies run log lines into run outcomes and reports them to a RunMetricsTracker. start()
 * chooses the tracker and must come before onLogLine and stop(). markPushStarted arms a one-line
 * check: the next log line decides whether the deploy had no changes, was a cold swap or was an
 * unsupported change. That flag is held until the first connect line of the run, which reports
 * exactly one outcome.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.metrics.regularrun.RegularRunComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks for markers in the run log.
 */
public class RunLogListener {

    private static final Logger LOG = LoggerFactory.getLogger(RunLogListener.class);

    private final RegularRunComponent.RunListener runListener;
    private boolean deployPending = false;
    private boolean connected = false;
    private boolean coldSwapped = false;
    private boolean unsupportedChange = false;
    private boolean noLocalChanges = false;

    /**
     * Null until start() is called, and both stop() and onLogLine dereference it.
     */
    private RunMetricsTracker handler;
    private String runMode;

    public RunLogListener(RegularRunComponent.RunListener runListener) {
        this.runListener = runListener;
    }

    public void start(String applicationId, String mode) {
        runMode = mode;
        // Only the pending and connected flags are reset here; the three outcome flags are cleared
        // when a connect line reports them.
        deployPending = false;
        connected = false;
        if (applicationId == null) {
            handler = new RunMetricsTracker();
        } else {
            handler = new AppRunMetricsTracker(applicationId, mode, runListener);
        }
        handler.onStart();
    }

    public void stop() {
        handler.onStop();
    }

    public void onLaunch() {

    }

    public void onLogLine(String line) {
        // Every push line is reported, whether or not a deploy check is armed.
        if (isPushLine(line)) {
            handler.onPush();
        }
        // catch instant run markers
        if (deployPending) {
            if (isNoChangesLine(line)) {
                LOG.debug("No local changes. Not deploying the APK");
                noLocalChanges = true;
            } else if (isColdSwapLine(line)) {
                LOG.debug("Instant run cold swap detected.");
                coldSwapped = true;
            } else if (isPushLine(line)) {
                LOG.debug("Instant run unsupported change detected.");
                unsupportedChange = true;
            }
            // Cleared after any line, so only the line right after markPushStarted is classified.
            deployPending = false;
        }
        if (isHotSwapLine(line)) {
            LOG.debug("Instant run hot/warm swap detected.");
            handler.onHotWarmSwap();
        } else if (isConnectLine(line, runMode)) {
            // catching connected to process string
            if (connected) {
                LOG.debug("First successful connection to the process has already been done. Ignoring subsequent.");
                return;
            }
            // The order of priority is no local changes, then cold swap, then unsupported change,
            // and otherwise a plain run. Only the flag that was reported is cleared.
            this.connected = true;
            if (noLocalChanges) {
                handler.onNoLocalChanges();
                noLocalChanges = false;
            } else if (coldSwapped) {
                handler.onColdSwap();
                coldSwapped = false;
            } else if (unsupportedChange) {
                handler.onUnsupportedChange();
                unsupportedChange = false;
            } else {
                handler.onRun();
            }
        }
    }

    public void markPushStarted() {
        deployPending = true;
    }

    private boolean isPushLine(String line) {
        return line.startsWith("$ adb push");
    }

    private boolean isNoChangesLine(String line) {
        return line.startsWith("No local changes, not deploying APK");
    }

    private boolean isColdSwapLine(String line) {
        return line.contains("adb shell am start") ||
                line.startsWith("Cold swapped changes");
    }

    private boolean isHotSwapLine(String line) {
        return line.startsWith("Hotswapping changes") ||
                line.startsWith("Hot swapped changes");
    }

    private boolean isConnectLine(String line, String mode) {
        // && binds tighter than ||, so in "Debug" mode "Connected to process 42" does not match.
        // "Starting: Intent" matches in any mode, even a null one.
        return "Run".equals(mode) && line.startsWith("Connected to process") ||
                "Debug".equals(mode) && line.startsWith("Connecting to") ||
                line.startsWith("Starting: Intent");
    }


}
