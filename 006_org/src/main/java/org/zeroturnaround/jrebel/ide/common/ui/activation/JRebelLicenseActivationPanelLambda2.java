package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JRebelLicenseActivationPanelLambda2 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  private JRebelLicenseActivationPanelLambda2(JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    JRebelLicenseActivationPanel._lambda$new$0(panel, event);
  }

  public static ActionListener lambdaFactory$(JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda2(panel);
  }
}
