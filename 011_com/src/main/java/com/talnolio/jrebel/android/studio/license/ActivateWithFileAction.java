/*
 * An action that opens the license wizard at its first step, shown only once the selected license
 * is activated.
 */
package com.talnolio.jrebel.android.studio.license;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.WizardDialog;
import com.talnolio.jrebel.android.studio.DialogKind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateWithFileAction extends AnAction {

    private static final Logger LOG = LoggerFactory.getLogger(ActivationAction.class);

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        final Project _project = anActionEvent.getProject();
        // Without a project the action logs a warning and does nothing.
        if (_project == null) {
            LOG.warn("project == null when displaying the license information dialog");
            return;
        }
        WizardDialog dialog = new WizardDialog(_project, DialogKind.ACTIVATION_DIALOG);
        // The first step is selected before the dialog is shown, whereas GetStartedAction opens
        // the same dialog at its second step.
        dialog.showFirstStep();
        dialog.showAndGet();
    }

    @Override
    public void update(AnActionEvent e) {
        // Visibility is recomputed on each update from the selected license, so the item appears
        // only after activation. ActivationAction uses the opposite test.
        boolean isActivated = LicenseComponent.getLicenseManager().getSelectedLicense().isActivated();
        e.getPresentation().setVisible(isActivated);
        super.update(e);
    }

}
