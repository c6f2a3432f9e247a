/*
 * Single-page activation dialog that only collects data: submitActivation keeps the submitted
 * data, marks the dialog activated and closes it, and the caller reads the result through
 * getLicenseInfo.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

import java.awt.Dimension;

public class TrialLicenseDialog extends LicenseDialogBase implements ActivationHandler {

  private final Theme themeProvider = IdeTheme.INSTANCE;
  private ActivationData licenseInfo;

  public TrialLicenseDialog(Project project, DialogKind dialogKind, ActivationData licenseInfo) {
    super(project, dialogKind, true, true);
    // Assigned before init() because createPage reads its trial flag.
    this.licenseInfo = licenseInfo;
    init();
  }

  @Override
  public void submitActivation(ActivationData data, ActivationListener.ErrorCallback callback) {
    this.licenseInfo = data;
    activated = true;
    closeDialog();
  }

  @Override
  ActivationPage<ActivationStatus> createPage() {
    // A set trial flag selects the trial-only form; otherwise the free-only form is used.
    ActivationForm.ActivationMode mode = licenseInfo.trial ? ActivationForm.ActivationMode.TRIAL_ONLY : ActivationForm.ActivationMode.FREE_ONLY;
    return new ActivationForm(themeProvider, this, mode);
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(615, 530);
  }

  @Override
  public void showFirstStep() {
  }

  public ActivationData getLicenseInfo() {
    return licenseInfo;
  }
}
