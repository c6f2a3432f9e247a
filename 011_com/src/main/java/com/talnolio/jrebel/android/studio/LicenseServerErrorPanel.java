package com.talnolio.jrebel.android.studio;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells that the license server could not be reached (or refused the user given) and offers to retry, to activate
 * with a license, or to continue with the free edition.
 */
public class LicenseServerErrorPanel {
  private final JComponent root;

  public LicenseServerErrorPanel(Theme theme, ActivationActions actions) {
    this(theme, null, null, actions);
  }

  public LicenseServerErrorPanel(Theme theme, String username, String input, ActivationActions actions) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(UiFactory.createTitleLabel(theme, "<html>Cannot connect to <b>License Server</b></html>"));
    if (username != null) {
      panel.add(UiFactory.createLabel(theme, "<html>No seat for " + username + (input != null ? " at " + input : "") + "</html>"));
    }
    JLabel retry = UiFactory.createLinkLabel(theme, "Retry");
    retry.addMouseListener(new RunOnClickAdapter(actions::onRetry));
    panel.add(retry);
    ActionButton license = UiFactory.createBanner(theme, "I have a license");
    license.setOnClick(actions::onHaveLicense);
    panel.add(license);
    JLabel free = UiFactory.createLinkLabel(theme, "Continue with using JRebel for Android Free");
    free.setVisible(actions.isPurchasable());
    free.addMouseListener(new RunOnClickAdapter(actions::onContinueFree));
    panel.add(free);
    root = UiFactory.layoutCentered(panel, 380);
  }

  public JComponent getComponent() {
    return root;
  }
}
