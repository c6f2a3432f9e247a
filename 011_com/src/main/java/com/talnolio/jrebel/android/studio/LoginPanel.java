/*
 * Builds a fixed page telling the user that a license server connection failed, with two banners.
 * One calls ActivationActions.onRetry and the other calls onContinueFree. One constructor supplies
 * default title and text; the other accepts any HTML title and description.
 */
package com.talnolio.jrebel.android.studio;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import static com.talnolio.jrebel.android.studio.UiFactory.createBanner;
import static com.talnolio.jrebel.android.studio.UiFactory.createLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createTitleLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.layoutLabeledWithGap;
import static javax.swing.GroupLayout.Alignment.CENTER;

/**
 * Holds only its root component. It does not implement ActivationStep, so it has no busy or state
 * handling.
 */
public class LoginPanel {
  private final JComponent root;

  /**
   * Supplies the default HTML title and description for the connection-failure case.
   */
  public LoginPanel(Theme theme, ActivationActions actions) {
    this(theme, "<html>License Server connection failed</html>",
        "<html><div>Check your network connection and try again. " +
            "Contact your License Server administrator for more help. " +
            "You can use JRebel for Android Free until the connection is restored.</div>" +
            "<br /><div>When working without an active License Server connection, consider obtaining " +
            "an offline seat.</div></html>", actions);
  }

  public LoginPanel(Theme theme, String titleText, String descrText, ActivationActions actions) {
    JPanel contentPane = new JPanel();
    GroupLayout layout = new GroupLayout(contentPane);

    JLabel title = createTitleLabel(theme, titleText);

    JLabel message = createLabel(theme, descrText);

    // The banner's result is used as an ActionButton here. Its click is wired through
    // setClickAction rather than a mouse listener.
    ActionButton retryButton = createBanner(theme, "<html>Retry requesting a seat</html>");
    retryButton.setClickAction(new Runnable() {
      @Override
      public void run() {
        actions.onRetry();
      }
    });
    ActionButton freeButton = createBanner(theme, "<html>Run with <b>JRebel for Android Free</b></html>");
    freeButton.setClickAction(new Runnable() {
      @Override
      public void run() {
        actions.onContinueFree();
      }
    });

    layout.setHorizontalGroup(layout.createParallelGroup(CENTER)
        .addComponent(message)
        .addComponent(retryButton)
        .addComponent(freeButton)
    );

    // Vertical gaps of 27, 30 and 19 px separate the message and the two banners, stacked and
    // centred.
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addGap(27)
        .addComponent(message)
        .addGap(30)
        .addComponent(retryButton)
        .addGap(19)
        .addComponent(freeButton)
    );

    contentPane.setLayout(layout);

    // Wraps the content with the title at width 380 and a gap of 27.
    root = layoutLabeledWithGap(title, contentPane, 380, 27);
  }

  public JComponent getComponent() {
    return root;
  }
}
