/*
 * An action for first-time activation: it opens FirstTimeActivationDialog for the current project.
 * It is visible only while the selected license is not activated, the reverse of the other license
 * actions.
 */
package com.talnolio.jrebel.android.studio.license;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.FirstTimeActivationDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationAction extends AnAction {

    public static final String ACTION_ID = "JRebelAndroidActivate";

    private static final Logger LOG = LoggerFactory.getLogger(ActivationAction.class);

    @Override
    public void actionPerformed(AnActionEvent event) {
        Project _project = event.getProject();

        // With no open project there is nothing to attach the dialog to, so the action only logs
        // and returns.
        if (_project == null) {
            LOG.warn("project == null when displaying the license dialog");
            return;
        }

        FirstTimeActivationDialog dialog = new FirstTimeActivationDialog(_project, null);
        dialog.showAndGet();
    }

    @Override
    public void update(AnActionEvent e) {
        boolean isActivated = LicenseComponent.getLicenseManager().getSelectedLicense().isActivated();
        // The negated check hides this item as soon as a license becomes activated, since the
        // license actions take over then.
        e.getPresentation().setVisible(!isActivated);
        super.update(e);
    }
}
