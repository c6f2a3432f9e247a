/*
 * Runnable for the successful-activation path: it applies the activator's license type and resets
 * the page to the dialog's initial state. When startWizard is set, it also expands the content,
 * gives it a 615x470 minimum, shows the footer and hides the page. It then repacks the dialog and
 * marks it activated.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import java.awt.Dimension;

class DhClosure2 implements Runnable {

  final LicenseDialogBase dialog;
  final Activator activator;
  final boolean startWizard;

  DhClosure2(LicenseDialogBase dialog, Activator activator, boolean startWizard) {
    this.dialog = dialog;
    this.activator = activator;
    this.startWizard = startWizard;
  }

  @Override
  public void run() {
    LicenseDialogBase.LOG.debug("Successfully activated");
    dialog.applyLicense(activator.getType(), false);
    LicenseDialogBase.getPage(dialog).applyState(dialog.getInitialState());
    if (startWizard) {
      LicenseDialogBase.getContent(dialog).setExpanded(true);
      LicenseDialogBase.getContent(dialog).getComponent().setMinimumSize(new Dimension(615, 470));
      LicenseDialogBase.getFooter(dialog).setVisible(true);
      dialog.page.getComponent().setVisible(false);
    }
    dialog.refreshSize();
    dialog.activated = true;
  }
}
