/*
 * Window listener that, when a license dialog closes, copies the current state of its content back
 * into the dialog through the dialog's static accessors.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DhClosure extends WindowAdapter {

  final LicenseDialogBase dialog;

  DhClosure(LicenseDialogBase dialog) {
    this.dialog = dialog;
  }

  @Override
  public void windowClosed(WindowEvent event) {
    LicenseDialogBase.setContentState(dialog, LicenseDialogBase.getContent(dialog).getState());
  }
}
