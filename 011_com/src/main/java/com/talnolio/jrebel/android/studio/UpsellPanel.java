/*
 * Builds a page offering to buy a license, enter an existing one, or continue free, and wires each
 * choice to ActivationActions. isPurchasable decides whether the description text, the feature
 * list and the buy banner appear, both at construction and again in setBusy. While busy, the three
 * choices are hidden and a progress label takes their place; applyState does nothing.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import static com.talnolio.jrebel.android.studio.UiFactory.createBanner;
import static com.talnolio.jrebel.android.studio.UiFactory.createLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createLinkLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createStyledLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createTitleLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.layoutLabeledWithGap;
import static javax.swing.GroupLayout.Alignment.BASELINE;
import static javax.swing.GroupLayout.Alignment.CENTER;
import static javax.swing.GroupLayout.Alignment.LEADING;

public class UpsellPanel implements ActivationStep<ActivationStatus> {
  private final ActivationActions actions;
  private final JComponent root;
  private final ActionButton buyButton;
  private final ActionButton licenseButton;
  private final JLabel continueLabel;
  private final JLabel progressLabel;

  public UpsellPanel(Theme theme, String message, ActivationActions actions) {
    this.actions = actions;
    JPanel contentPane = new JPanel();
    GroupLayout layout = new GroupLayout(contentPane);

    // The title text is the message passed in, so callers decide the headline.
    JLabel title = createTitleLabel(theme, message);

    JLabel description = createStyledLabel(theme, "<html>Want to continue using awesome features like:</html>", true);
    description.setHorizontalAlignment(SwingConstants.LEADING);
    // When nothing can be purchased, the text becomes a non-breaking space rather than being
    // hidden, so the row keeps the height of one text line.
    if (!actions.isPurchasable()) {
      description.setText("<html>&nbsp;</html>");
    }

    // The feature list opens its links through actions.openUrl.
    FeatureListPanel features = new FeatureListPanel(theme, actions::openUrl);
    features.setVisible(actions.isPurchasable());

    buyButton = createBanner(theme, "<html><b>Buy license</b></html>");
    // Equal minimum and maximum sizes of 185 by 50 fix both banners to the same size side by side.
    buyButton.setMinimumSize(new Dimension(185, 50));
    buyButton.setMaximumSize(new Dimension(185, 50));
    buyButton.setVisible(actions.isPurchasable());
    // Buying opens the purchase page through actions.openUrl rather than directly.
    buyButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        actions.openUrl("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio");
      }
    });

    licenseButton = createBanner(theme, "I have a license");
    licenseButton.setMinimumSize(new Dimension(185, 50));
    licenseButton.setMaximumSize(new Dimension(185, 50));
    licenseButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        actions.onHaveLicense();
      }
    });

    continueLabel = createLinkLabel(theme, "Continue with using JRebel for Android Free");
    // Choosing to continue free hands control to actions.onContinueFree.
    continueLabel.addMouseListener(new RunOnClickAdapter(new Runnable() {
      @Override
      public void run() {
        actions.onContinueFree();
      }
    }));

    progressLabel = createLabel(theme, "Activation in progress...");
    // Pads the progress label with 15 px above and 18 px below.
    progressLabel.setBorder(new EmptyBorder(15, 0, 18, 0));
    progressLabel.setVisible(false);

    // The description and feature list are left-aligned. The button row, the continue link and the
    // progress label are centred, with the two banners 20 px apart.
    layout.setHorizontalGroup(
        layout.createParallelGroup(LEADING)
            .addComponent(description)
            .addComponent(features)
            .addGroup(CENTER,
                layout
                    .createSequentialGroup()
                    .addComponent(buyButton)
                    .addGap(20)
                    .addComponent(licenseButton)
            )
            .addComponent(continueLabel, CENTER)
            .addComponent(progressLabel, CENTER)
    );

    // Vertical gaps of 27, 10, 30 and 19 px. The progress label follows the continue link with no
    // gap, since setBusy shows only one of them at a time.
    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addGap(27)
            .addComponent(description)
            .addGap(10)
            .addComponent(features)
            .addGap(30)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(buyButton)
                    .addComponent(licenseButton)
            )
            .addGap(19)
            .addComponent(continueLabel)
            .addComponent(progressLabel)
    );

    contentPane.setLayout(layout);

    root = layoutLabeledWithGap(title, contentPane, 380, 27);
  }

  @Override
  public void setBusy(boolean busy, Activator.ActivationMethod method) {
    // The buy banner shows only when purchasable and not busy. For example, with isPurchasable
    // false it stays hidden after setBusy(false), as it was at construction.
    buyButton.setVisible(actions.isPurchasable() && !busy);
    licenseButton.setVisible(!busy);
    continueLabel.setVisible(!busy);
    progressLabel.setVisible(busy);
  }

  @Override
  public void applyState(ActivationStatus state) {

  }

  @Override
  public JComponent getComponent() {
    return root;
  }
}
