/*
 * Activation dialog with tabs for a trial form and a license-server form. The trial form exists
 * only when the setup is purchasable, so showActivationError does nothing without it. When server
 * settings are passed in, the constructor opens tab 1 and fills the license form from them,
 * relying on init() having already built the page.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.zt.jrebel.android.license.ui.ActivationException;

import java.awt.Dimension;

public class FirstTimeActivationDialog extends LicenseDialogBase implements ActivationHost {

  private final Theme themeProvider = IdeTheme.INSTANCE;
  private final LicenseServerConf activationHandler;
  private ActivationTabs stepPanel;
  private ActivationForm trialPanel;
  private ActivationPanel2 licensePanel;

  public FirstTimeActivationDialog(Project project, LicenseServerConf activationHandler) {
    super(project, DialogKind.FIRST_TIME_ACTIVATION_DIALOG, true, true);
    this.activationHandler = activationHandler;
    init();
    if (activationHandler != null) {
      stepPanel.selectTab(1);
      licensePanel.setFormValues(new ServerConfigView(activationHandler));
    }
  }

  @Override
  ActivationPage<ActivationStatus> createPage() {
    // Without purchase, trialPanel stays null and ActivationTabs receives null for it.
    if (isPurchasable()) {
      trialPanel = new ActivationForm(themeProvider, this);
    }
    licensePanel = new ActivationPanel2(themeProvider, this);
    stepPanel = new ActivationTabs(themeProvider, trialPanel, licensePanel);
    return stepPanel;
  }

  public void showActivationError(ActivationException exception) {
    if (trialPanel != null) {
      trialPanel.onActivationError(exception);
    }
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(615, 570);
  }

  @Override
  public void showFirstStep() {
    stepPanel.selectTab(1);
  }
}
