/*
 * Adapts a panel to ActionListener: each action event is passed, together with the captured panel,
 * to the panel's static _lambda$new$0 method.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JRebelLicenseActivationPanelLambda1 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  /**
   * Private, so instances come only from lambdaFactory$, which makes a new adapter on each call.
   */
  private JRebelLicenseActivationPanelLambda1(final JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  public void actionPerformed(final ActionEvent event) {
     JRebelLicenseActivationPanel._lambda$new$0(this.panel, event);
  }

  public static ActionListener lambdaFactory$(final JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda1(panel);
  }
}
