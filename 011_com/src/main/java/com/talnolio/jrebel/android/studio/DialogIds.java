package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.properties.GlobalIdeConfStorage;
import com.talnolio.jrebel.android.studio.ui.trial.TrialExtension;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The licence check of the plug-in: the selected licence, whether it may be used, and the activation dialog when it
 * may not (at the first start of the IDE with the plug-in, and before a run): the expired licence's dialog or the
 * first-time activation.
 */
public class DialogIds {

  public static LicenseWrapper getLicense() {
    return LicenseComponent.getLicenseManager().getSelectedLicense();
  }

  /** The licence that the service is started with. */
  public static LicenseWrapper getDefault() {
    return getLicense();
  }

  public static boolean validate() {
    LicenseWrapper license = getLicense();
    return license.isActivated() && !license.isExpired();
  }

  /** At the first start: asks for an activation unless a licence is in use. */
  public static boolean validateOnStartup(Project project, TrialExtension trialExtension) {
    return validate() || trialExtension.isTrialActive() || activate(project);
  }

  /** Before a run: a licence in use, an active trial, or an activation now; else the run does not start. */
  public static Boolean checkTrial(Project project, TrialExtension trialExtension) {
    return validate() || trialExtension.isTrialActive() || activate(project);
  }

  /** The expired licence's dialog, else the first-time activation. */
  private static boolean activate(Project project) {
    LicenseWrapper license = getLicense();
    LicenseDialogBase dialog = license.isExpired()
        ? new ExpiredLicenseDialog(project, IdeTheme.INSTANCE, license, globalConfiguration())
        : new FirstTimeActivationDialog(project, null);
    dialog.showAndGet();
    return validate();
  }

  private static GlobalIdeConfStorage globalConfiguration() {
    File file = JRebelApplicationComponent.getFilesComponent().getPaths().getGlobalIdeConfigFile();
    ConfigSnapshot saved = FileGlobalIdeConfStorage.loadConfig(file);
    return GlobalIdeConfStorageFactory.create(file, saved != null ? saved
        : ConfigSnapshot.builder().setUserRandomId(JRebelApplicationComponent.getLicenseComponent().getUserRandomId()).build());
  }

  /** The e-mail that the feedback form starts with: that of the licence in use. */
  public static String getSavedEmail() {
    LicenseWrapper license = getLicense();
    return license.isActivated() ? StringUtils.defaultString(license.getEmail()) : "";
  }

  /** A new id for a crash report. */
  public static String firstCrashAid() {
    return UUID.randomUUID().toString();
  }
}
