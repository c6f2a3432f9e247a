/*
 * Three-step wizard dialog: an activation panel with the reload count, a license-server panel and
 * a how-it-works panel showing the shortcut for the apply-changes action. createPage stores the
 * wizard so the step methods can select its tabs, which works only after init() has run in the
 * constructor.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

import java.awt.Dimension;

public class WizardDialog extends LicenseDialogBase {

  private WizardPanel contentPanel;

  public WizardDialog(Project project, DialogKind dialogKind) {
    super(project, dialogKind, false, true);
    init();
  }

  @Override
  ActivationPage<ActivationStatus> createPage() {
    IdeTheme themeProvider = IdeTheme.INSTANCE;
    ActivationPanel first = new ActivationPanel(themeProvider, this, ReloadCounter.getCount());
    ActivationPanel2 two = new ActivationPanel2(themeProvider, this);
    HowItWorksPanel three = new HowItWorksPanel(themeProvider, this, ApplyChangesKey.getShortcutSuffix("JRebelAndroidApplyChanges"));
    WizardPanel wizardPanel = new WizardPanel(themeProvider, first, two, three);
    this.contentPanel = wizardPanel;
    return wizardPanel;
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(615, 570);
  }

  @Override
  public void showFirstStep() {
    contentPanel.selectTab(1);
  }

  public void showSecondStep() {
    contentPanel.selectTab(2);
  }
}
