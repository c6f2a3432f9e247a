/*
 * Builds a fixed page, titled with the given version, that offers to buy a license, enter one or
 * continue with the free tier. If listener.isPurchasable is false, the prompt text becomes a
 * non-breaking space and the features, buy button and free link are hidden, leaving only the
 * license button. Clicks go straight to ActivationActions, and the panel keeps no state beyond the
 * component it built.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LicenseOptionsPanel {
  private final JComponent content;

  public LicenseOptionsPanel(Theme host, String version, ActivationActions listener) {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    JLabel title = UiFactory.createTitleLabel(host, version);
    JLabel text = UiFactory.createStyledLabel(host, "<html>Want to continue using awesome features like:</html>", true);
    text.setHorizontalAlignment(SwingConstants.LEADING);
    // The non-breaking space keeps the label one line tall, so the space above the buttons stays
    // the same.
    if (!listener.isPurchasable()) {
      text.setText("<html>&nbsp;</html>");
    }
    FeatureListPanel features = new FeatureListPanel(host, listener::openUrl);
    features.setVisible(listener.isPurchasable());
    ActionButton buy = UiFactory.createBanner(host, "<html><b>Buy license</b></html>");
    buy.setMinimumSize(new Dimension(185, 50));
    buy.setMaximumSize(new Dimension(185, 50));
    buy.setVisible(listener.isPurchasable());
    buy.setOnClick(() -> listener.openUrl("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio"));
    ActionButton license = UiFactory.createBanner(host, "I have a license");
    license.setMinimumSize(new Dimension(185, 50));
    license.setMaximumSize(new Dimension(185, 50));
    license.setOnClick(listener::onHaveLicense);
    JLabel free = UiFactory.createLinkLabel(host, "Continue with using JRebel for Android Free");
    free.setVisible(listener.isPurchasable());
    free.addMouseListener(new RunOnClickAdapter(listener::onContinueFree));

    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(text)
        .addComponent(features)
        .addGroup(GroupLayout.Alignment.CENTER, layout.createSequentialGroup()
          .addComponent(buy)
          .addGap(20)
          .addComponent(license))
        .addComponent(free, GroupLayout.Alignment.CENTER)
    );
    // Vertical gaps of 27, 10, 30 and 19 separate the prompt, the features, the button row and the
    // free link.
    layout.setVerticalGroup(
      layout.createSequentialGroup()
        .addGap(27)
        .addComponent(text)
        .addGap(10)
        .addComponent(features)
        .addGap(30)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(buy)
          .addComponent(license)
        )
        .addGap(19)
        .addComponent(free)
    );
    panel.setLayout(layout);
    content = UiFactory.layoutLabeledWithGap(title, panel, 380, 27);
  }

  public JComponent getContent() {
    return content;
  }

}
