package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;

final class JRebelLicenseActivationPanelLambda3 implements JHtmlLabel.LinkListener {
  private static final JRebelLicenseActivationPanelLambda3 instance = new JRebelLicenseActivationPanelLambda3();

  private JRebelLicenseActivationPanelLambda3() {}

  @Override
  public void onLinkActivated(JHtmlLabel label, String link) {
    JRebelLicenseActivationPanel._lambda$new$1(label, link);
  }

  public static JHtmlLabel.LinkListener lambdaFactory$() {
    return instance;
  }
}
