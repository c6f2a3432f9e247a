package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JRebelLicenseActivationPanelLambda1 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  private JRebelLicenseActivationPanelLambda1(JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    panel.buttonActivateJRebelActionPerformed(event);
  }

  public static ActionListener lambdaFactory$(JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda1(panel);
  }
}
