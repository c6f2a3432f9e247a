/*
 * Application-level component that starts or stops the hourly license watcher according to the
 * notifications setting. It reads the setting once in initComponent, and again whenever
 * startOrStopNotifications is called with new settings.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import org.jetbrains.annotations.NotNull;

public class LicenseNotificationComponent implements ApplicationComponent {

    LicenseWatcher watcher;

    public static LicenseNotificationComponent getInstance() {
        return ApplicationManager.getApplication().getComponent(LicenseNotificationComponent.class);
    }

    @Override
    public void initComponent() {
        startOrStopNotifications(JRebelSettingsComponent.getInstance().getState());
    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        return "JRebel License Notifications";
    }

    public void startOrStopNotifications(JRebelSettings settings) {
        if (settings.getNotifications()) {
            startNotificationThread();
        } else {
            stopNotificationThread();
        }
    }

    private void stopNotificationThread() {
        // Only signals the current watcher to leave its loop; the field keeps the reference.
        if (watcher != null) watcher.dispose();
    }

    private void startNotificationThread() {
        // Each call replaces the field with a new watcher thread; a watcher started earlier is not
        // disposed here and keeps running until its own dispose is called.
        watcher = new LicenseWatcher();
        watcher.start();
    }
}
