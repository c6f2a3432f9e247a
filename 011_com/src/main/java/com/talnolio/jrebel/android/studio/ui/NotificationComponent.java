/*
 * Runs the plugin's project-open steps in order. It first makes sure the plugin update host list
 * holds the secure repository host, then checks the license, reports trial metrics, refreshes the
 * trial and checks license expiry. A stored property decides whether the license check takes the
 * startup activation path. After the first pass that property is set to false, so later openings
 * use the plain validation.
 */
package com.talnolio.jrebel.android.studio.ui;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import com.talnolio.jrebel.android.studio.IdeTheme;
import com.talnolio.jrebel.android.studio.DialogIds;
import com.talnolio.jrebel.android.studio.ExpiryNotifier;
import com.talnolio.jrebel.android.studio.MessageDialog;
import com.talnolio.jrebel.android.studio.ReloadCounter;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.talnolio.jrebel.android.studio.ui.trial.TrialExtension;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationComponent {
    static final Logger logger = LoggerFactory.getLogger(NotificationComponent.class);
    private final Project project;
    private final PropertiesComponent properties;
    private final MetricsComponent metrics;
    private final TrialExtension trialExtension;

    public NotificationComponent(Project project, PropertiesComponent properties, MetricsComponent metrics, TrialExtension trialExtension) {
        this.project = project;
        this.properties = properties;
        this.metrics = metrics;
        this.trialExtension = trialExtension;
    }

    // Project got opened. Do license check, metrics etc
    public void projectOpened() {
        ensurePrivatePluginHost();
        boolean  valid = false;
        // Defaults to true when the property was never stored, so the first opening takes the
        // startup path.
        boolean needed = isStartupActivationNeeded();
        logger.debug("Performing initial startup validation check, startupActivationEnabled? " + needed);
        if (needed) {
            valid = DialogIds.validateOnStartup(project, trialExtension);
        } else {
            // The result from either branch is only logged below; no later step depends on it.
            valid = DialogIds.validate();
        }

        reportMetrics();
        trialExtension.refreshTrial();
        reportActivation(project);

        // Written after the check whichever branch ran, so the next opening takes the plain
        // validation branch.
        properties.setValue("JRebelAndroidPlugin.NewStartupActivationDialogNeeded", Boolean.FALSE.toString());
        if (valid) {
            logger.debug("License is valid");
        }
    }

    private void ensurePrivatePluginHost() {
        List<String> customPluginHosts = UpdateSettings.getInstance().getStoredPluginHosts();
        String privateHost = "https://dl.vendor.example/jrebel-android/plugins/ide-studio/updatePlugins.xml";
        String plainHttpHost = "http://dl.vendor.example/jrebel-android/plugins/ide-studio/updatePlugins.xml";
        // There are three cases. If the secure host is already listed, any plain-http copy is
        // dropped. If only the plain-http host is listed, it is swapped for the secure one without
        // asking. If neither is listed, the user is asked.
        if (customPluginHosts.contains(privateHost)) {
            customPluginHosts.remove(plainHttpHost);
            logger.debug("Private plugin host already found.");
        } else if (customPluginHosts.remove(plainHttpHost)) {
            customPluginHosts.add(privateHost);
            logger.info("Updated plugin host to: {}", privateHost);
        } else {
            logger.info("Showing confirmation dialog for adding private plugin host.");
            MessageDialog dialog = MessageDialog.newBuilder(project)
                .setIcon(IdeTheme.INSTANCE.getLogoIcon())
                .setMessage("<html><b>JRebel for Android</b> plugin has been moved to a private repository. " +
                            "To receive plugin updates, we need to add the private repository host to your " +
                            "plugin settings.<br /><br />You can review these settings from Preferences > Plugins > " +
                            "Browse repositories > Manage repositories.</html>")
                .setPositive("Add private plugin repository", true)
                .build();
            dialog.showAndGet();

            // Only an explicit TRUE result adds the host; a null or false result leaves the list
            // unchanged.
            if (Boolean.TRUE.equals(dialog.getResult())) {
                customPluginHosts.add(privateHost);
                logger.info("Added new plugin host: {}", privateHost);
            } else {
                logger.info("User cancelled the dialog.");
            }
        }
    }

    private static void reportActivation(Project project) {
        // When callItADay() is true, the expiry check is skipped entirely.
        if (StudioArgumentsFactory.fromSystemProperties().callItADay()) {
            return;
        }
        logger.debug("User is activated");
        ExpiryNotifier expiry = new ExpiryNotifier(LicenseComponent.getLicenseManager().getSelectedLicense(), ReloadCounter.getCount(), project);
        expiry.checkExpiry();
    }

    private void reportMetrics() {
        IdeMetrics metrics = this.metrics.getMetricsOrNull();
        LicenseWrapper license = DialogIds.getLicense();
        // Only trial licenses are tracked, and only when getMetricsOrNull returned a metrics
        // object.
        if (license.isTrial() && metrics != null) {
            metrics.trackLicense(license);
        }
    }

    private boolean isStartupActivationNeeded() {
        return properties.getBoolean("JRebelAndroidPlugin.NewStartupActivationDialogNeeded", true);
    }
}
