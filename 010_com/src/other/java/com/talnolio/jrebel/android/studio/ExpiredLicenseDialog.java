/*
 * Expired-license dialog with metrics and the footer off that acts on the choices made in its
 * panel. The panel title reads trial expired for an evaluation license and license expired
 * otherwise. chooseFree signs up again with the details stored in the old license. If a field is
 * missing or the signup fails, it closes itself and opens a license activation dialog showing the
 * error. chooseActivateLicense closes it and opens either the tabbed dialog, when signup is
 * available, or the license dialog, in both cases on the activation tab.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.properties.GlobalIdeConfStorage;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.license.ui.ActivationException;

import java.awt.Dimension;

import org.apache.commons.lang3.StringUtils;

public class ExpiredLicenseDialog extends ActivationDialog implements TrialExpiredView {

  private final Project project;
  private final Branding theme;
  private final LicenseWrapper licenseWrapper;
  private final GlobalIdeConfStorage confStorage;

  public ExpiredLicenseDialog(
    Project project,
    Branding theme,
    LicenseWrapper licenseWrapper,
    GlobalIdeConfStorage confStorage) {
    // The fields are assigned before init, because init calls createMainPanel, which reads
    // licenseWrapper and theme.
    super(project, false, false);
    this.project = project;
    this.theme = theme;
    this.licenseWrapper = licenseWrapper;
    this.confStorage = confStorage;
    init();
  }

  @Override
  ActivationPanelModel<LicenseState> createMainPanel() {
    String title = "<html><b>JRebel for Android</b> license expired</html>";
    if (LicenseType.EVALUATION.equals(licenseWrapper.getLicenseType())) {
      title = "<html><b>JRebel for Android</b> trial expired</html>";
    }
    return new ExpiredPanel(theme, title, this);
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(440, 365);
  }

  @Override
  public void openActivationTab() {
    // This dialog has no tabs, so a request for the activation tab throws.
    throw new IllegalStateException("Dialog does not have activation tab");
  }

  @Override
  public void chooseFree() {
    // A null, empty or whitespace client name in the license falls back to the name held in the
    // IDE's global storage.
    String clientName = StringUtils.isNotBlank(licenseWrapper.getClientName())
                        ? licenseWrapper.getClientName()
                        : confStorage.getState().getClientName();
    SignupForm form = new SignupForm(
      false,
      licenseWrapper.getFirstName(),
      licenseWrapper.getLastName(),
      licenseWrapper.getEmail(),
      licenseWrapper.getCompany(),
      clientName
    );
    ActivationCallbacks.FailureCallback callbacks = new ActivationCallbacks.FailureCallback() {
      @Override
      public void onActivationFailed(ActivationException exception) {
        // Disposes this dialog first, then opens a license activation dialog with the activation
        // section visible and the exception shown.
        closeDialog();
        LicenseActivationDialog dialog = new LicenseActivationDialog(project);
        LicenseState license = getLicense();
        license.getUiState().setActivationVisible(true);
        dialog.mainPanel.update(license);
        dialog.showError(exception);
        dialog.showAndGet();
      }
    };
    // All five fields must be non-blank. Otherwise no activation starts and the same failure path
    // runs with reason UNEXPECTED and an "All fields are required" message.
    if (allFieldsFilled(form)) {
      activateWithSignup(form, callbacks);
    }
    else {
      callbacks.onActivationFailed(
        new ActivationException(ActivationException.Reason.UNEXPECTED, "All fields are required")
      );
    }
  }

  /**
   * Returns false at the first null, empty or whitespace field; the email, company and client name
   * are checked as well as both names.
   */
  private static boolean allFieldsFilled(SignupForm form) {
    for (String field : new String[]{form.firstName, form.lastName, form.email, form.company, form.clientName}) {
      if (StringUtils.isBlank(field)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void chooseActivateLicense() {
    closeDialog();
    ActivationDialog dialog;
    // The tabbed dialog is used when signup is available, otherwise the license dialog; both open
    // on tab index 1.
    if (licenseWrapper.isSignupAvailable()) {
      dialog = new TabbedActivationDialog(project);
    }
    else {
      dialog = new LicenseActivationDialog(project);
    }
    dialog.openActivationTab();
    dialog.showAndGet();
  }

  @Override
  public void chooseRetry() {
    // Retry is not offered for an expired license, so this choice throws.
    throw new IllegalStateException("Cannot retry an expired license");
  }
}
