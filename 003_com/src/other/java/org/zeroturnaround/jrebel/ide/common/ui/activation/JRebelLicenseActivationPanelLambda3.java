/*
 * ActionListener bound to one panel; every event goes to that panel's
 * buttonActivateJRebelActionPerformed.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JRebelLicenseActivationPanelLambda3 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  private JRebelLicenseActivationPanelLambda3(final JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  public void actionPerformed(final ActionEvent event) {
    this.panel.buttonActivateJRebelActionPerformed(event);
  }

  /**
   * Makes a new adapter on each call, each one capturing the given panel.
   */
  public static ActionListener lambdaFactory$(final JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda3(panel);
  }
}
