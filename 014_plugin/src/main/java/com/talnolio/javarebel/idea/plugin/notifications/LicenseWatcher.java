/*
 * Background thread that checks license validity once an hour. If the license is invalid, it shows
 * the activation popup on the first open project. dispose sets a volatile flag that the loop reads
 * between cycles, so a stop takes effect only after the current sleep ends; an interrupt ends the
 * thread at once.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.util.concurrent.TimeUnit;

public class LicenseWatcher extends Thread {

    private static final long UPDATE_INTERVAL = 3600000L; // 60*60*1000
    private volatile boolean disposed = false;
    private LicensePopup licensePopup;

    public void run() {
        while (!disposed) {
            try {
                checkLicense();
                Thread.sleep(UPDATE_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag after stopping so the thread's owner can still see
                // it.
                disposed = true;
                Thread.currentThread().interrupt();
            }
        }
    }

    public final synchronized void dispose() {
        disposed = true;
    }

    private void checkLicense() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        // Polls every 10 seconds until at least one project is open, since the popup needs a
        // project; interrupts during this wait are swallowed.
        while (projects.length == 0) {
            projects = ProjectManager.getInstance().getOpenProjects();
            try { TimeUnit.SECONDS.sleep(10L); } catch (InterruptedException e) { }
        }
        if (projects.length > 0) {
            boolean licOk = JRebelIntegration.getInstance().getLicensing().getLicensingStatus().isValid();
            if (!licOk) {
                licensePopup = new LicensePopup(projects[0]); 
                licensePopup.execute();
                RebelLog.info("Hourly license check: invalid (Popup displayed)");
            } else {
                RebelLog.info("Hourly license check: ok");
            }
        }
    }
}
