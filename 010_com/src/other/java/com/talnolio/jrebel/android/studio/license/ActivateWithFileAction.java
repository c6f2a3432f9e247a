/*
 * Menu action that is visible only while the license is activated and opens the tabbed activation
 * dialog on its first tab. update() reads the license state again on every presentation refresh,
 * through the application-wide LicenseComponent.
 */
package com.talnolio.jrebel.android.studio.license;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.TabbedActivationDialog;
import com.talnolio.jrebel.android.studio.LogFactory;
import com.zt.jrebel.android.license.LicenseWrapper;

import org.slf4j.Logger;

public class ActivateWithFileAction extends AnAction {

  private static final Logger LOGGER = LogFactory.getLogger(ActivationAction.class);

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    // The dialog needs a project, so without one the action only logs and returns.
    if (project == null) {
      LOGGER.g("project == null when displaying the license information dialog");
      return;
    }

    TabbedActivationDialog dialog = new TabbedActivationDialog(project);
    // The tab is chosen before showAndGet, because that call returns only once the dialog is
    // closed.
    dialog.selectFirstTab();
    dialog.showAndGet();
  }

  @Override
  public void update(AnActionEvent event) {
    LicenseWrapper wrapper = LicenseComponent.getLicenseManager().getLicense();
    boolean licenseVisible = wrapper.isActivated();
    Presentation presentation = event.getPresentation();
    presentation.setVisible(licenseVisible);
    super.update(event);
  }
}
