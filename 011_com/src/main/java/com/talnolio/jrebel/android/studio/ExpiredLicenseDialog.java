/*
 * Dialog shown when a license or trial has expired, offering an upsell page whose callbacks land
 * here. Continuing free resubmits the stored license data; if fields are missing or activation
 * fails, this dialog is replaced by a first-time activation dialog showing the error. Having a
 * license closes it and opens a wizard for trials or the first-time activation dialog otherwise.
 * Retry and first step are not supported and throw.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.LicenseType;
import com.talnolio.jrebel.android.studio.properties.GlobalIdeConfStorage;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.license.ui.ActivationException;

import java.awt.Dimension;

import org.apache.commons.lang3.StringUtils;

public class ExpiredLicenseDialog extends LicenseDialogBase implements ActivationActions {

  private final Project project;
  private final Theme themeProvider;
  private final LicenseWrapper licenseWrapper;
  private final GlobalIdeConfStorage ideConfStorage;

  public ExpiredLicenseDialog(
      Project project,
      Theme themeProvider,
      LicenseWrapper wrapper,
      GlobalIdeConfStorage ideConfStorage
  ) {
    super(project, DialogKind.LICENSE_EXPIRED_DIALOG, false, false);
    this.project = project;
    this.themeProvider = themeProvider;
    this.licenseWrapper = wrapper;
    this.ideConfStorage = ideConfStorage;
    // Called last because createPage reads licenseWrapper and themeProvider, which must be
    // assigned first.
    init();
  }

  @Override
  ActivationPage<ActivationStatus> createPage() {
    String title = "<html><b>JRebel for Android</b> license expired</html>";
    // The title says "trial expired" only for EVALUATION licenses; any other type, including null,
    // gets "license expired".
    if (LicenseType.EVALUATION.equals(licenseWrapper.getLicenseType())) {
      title = "<html><b>JRebel for Android</b> trial expired</html>";
    }
    return new UpsellPanel(themeProvider, title, this);
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(440, 365);
  }

  @Override
  public void showFirstStep() {
    throw new IllegalStateException("Dialog does not have activation tab");
  }

  @Override
  public void onContinueFree() {
    // Prefers the product stored in the license; a null, empty or whitespace product falls back to
    // the default product from the IDE configuration.
    String selectedProduct = StringUtils.isNotBlank(licenseWrapper.getProduct()) ? licenseWrapper.getProduct() : ideConfStorage.load().getDefaultProduct();
    ActivationData activationData = new ActivationData(
        false,
        licenseWrapper.getLastName(),
        licenseWrapper.getOrganization(),
        licenseWrapper.getFirstName(),
        licenseWrapper.getLicenseKey(),
        selectedProduct
    );
    ActivationListener.ErrorCallback errorCallback = new ActivationListener.ErrorCallback() {
      @Override
      public void onError(ActivationException exception) {
        // Closes this dialog, then opens a first-time activation dialog with no server settings,
        // its options expanded and the error shown, and waits for it modally.
        closeDialog();
        FirstTimeActivationDialog dialog = new FirstTimeActivationDialog(getProject(ExpiredLicenseDialog.this), null);
        ActivationStatus initialState = getInitialState();
        initialState.getOptions().setExpanded(true);
        dialog.page.applyState(initialState);
        dialog.showActivationError(exception);
        dialog.showAndGet();
      }
    };
    // Only purchasable setups check the fields; otherwise the data goes straight to
    // submitActivation with the same error handler.
    if (isPurchasable() && !allFieldsFilled(activationData)) {
      errorCallback.onError(new ActivationException(ActivationException.ActivationError.UNEXPECTED, "All fields are required"));
    }
    else {
      submitActivation(activationData, errorCallback);
    }
  }

  private static boolean allFieldsFilled(ActivationData x) {
    // Any null or blank value among these five fails the check.
    String[] fields = {x.activationUrl, x.userEmail, x.licenseType, x.licensee, x.serverUrl};
    for (String field : fields) {
      if (StringUtils.isBlank(field)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onHaveLicense() {
    closeDialog();
    LicenseDialogBase renew;
    // Trial holders go to the wizard, others to the first-time activation dialog; both open on
    // their first step.
    if (licenseWrapper.isTrial()) {
      renew = new WizardDialog(project, DialogKind.LICENSE_EXPIRED_DIALOG);
    }
    else {
      renew = new FirstTimeActivationDialog(project, null);
    }
    renew.showFirstStep();
    renew.showAndGet();
  }

  @Override
  public void onRetry() {
    throw new IllegalStateException("Cannot retry an expired license");
  }

  static Project getProject(ExpiredLicenseDialog x) {
    return x.project;
  }
}
