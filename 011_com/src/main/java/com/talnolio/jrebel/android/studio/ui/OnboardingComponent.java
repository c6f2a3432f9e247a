/*
 * Shows an apply-changes hint once, the first time the user edits a Java or resource file while a
 * non-warmup service is running. On project open it subscribes to file system change batches,
 * unless a stored flag says the hint was already handled. A matching change clears the flag, shows
 * the hint and disconnects the bus connection.
 */
package com.talnolio.jrebel.android.studio.ui;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.jrebel.android.studio.NotificationsImpl;
import com.talnolio.jrebel.android.studio.ServiceManagerComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingComponent {

    public static final Logger log = LoggerFactory.getLogger(OnboardingComponent.class);
    
    private final Project project;
    private final ServiceManagerComponent serviceManager;
    private final PropertiesComponent properties;
    private final MessageBusConnection connection;

    public OnboardingComponent(Project project, ServiceManagerComponent serviceManager, PropertiesComponent properties, MessageBusConnection connection) {
        this.project = project;
        this.serviceManager = serviceManager;
        this.properties = properties;
        this.connection = connection;
    }

    public void projectOpened() {
        // The flag defaults to true, so a fresh setup subscribes; once it is false, no listener is
        // added.
        if (!isOnboardingNeeded()) {
            return;
        }

        connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener.Adapter() {
            @Override
            public void after(List<? extends VFileEvent> list) {
                // Skips the whole batch while no non-warmup service exists, so edits made then do
                // not use up the hint.
                if (!serviceManager.getServicesManager().hasActiveServices()) {
                    return;
                }
                for (VFileEvent event : list) {
                    // Refresh events are ignored; the .java test runs first, so isResourceFile is
                    // reached only for other paths.
                    if (!event.isFromRefresh() && (event.getPath().endsWith(".java") || isResourceFile(event))) {
                        properties.setValue("JRebelAndroidPlugin.OnboardingMakeProjectNeeded", Boolean.FALSE.toString());
                        NotificationsImpl.showApplyChangesHint(project);
                        // Disconnecting drops every subscription made through this connection, not
                        // only this listener.
                        connection.disconnect(); // don't show again
                        break;
                    }
                }
            }

            private boolean isResourceFile(VFileEvent event) {
                // Checks the name of the grandparent folder: for res/values/strings.xml the parent
                // is values and its parent is res, so it matches.
                return "res".equals(event.getFile().getParent().getParent().getPresentableName());
            }
        });
    }

    private boolean isOnboardingNeeded() {
        return properties.getBoolean("JRebelAndroidPlugin.OnboardingMakeProjectNeeded", true);
    }
}
