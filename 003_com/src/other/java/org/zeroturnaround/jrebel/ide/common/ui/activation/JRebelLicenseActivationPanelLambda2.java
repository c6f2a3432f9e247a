/*
 * Stateless LinkListener that forwards each activated link and its label to the static
 * JRebelLicenseActivationPanel._lambda$new$1.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel.LinkListener;

final class JRebelLicenseActivationPanelLambda2 implements LinkListener {
  private static final JRebelLicenseActivationPanelLambda2 instance = new JRebelLicenseActivationPanelLambda2();

  private JRebelLicenseActivationPanelLambda2() {}

  public void onLinkActivated(final JHtmlLabel label, final String link) {
     JRebelLicenseActivationPanel._lambda$new$1(label, link);
  }

  /**
   * Returns the same shared instance on every call, since the listener holds no state.
   */
  public static LinkListener lambdaFactory$() {
    return JRebelLicenseActivationPanelLambda2.instance;
  }
}
