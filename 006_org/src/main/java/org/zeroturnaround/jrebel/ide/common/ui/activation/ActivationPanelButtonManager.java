/*
 * Builds the three dialog buttons and decides what the close button does for a standalone product
 * versus an IDE. Each Content value carries a button label and, through inject, replaces a
 * button's listener; the setters route a content and listener to one button. The close button
 * starts with its default content and the secondary button starts hidden.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

public class ActivationPanelButtonManager {

  /**
   * Passed as the configuration listener in standalone mode, where the constructor never selects
   * it.
   */
  private static final ActionListener NO_ACTION = e -> {};

  public final ActivationPanelButton primaryButton;
  public final ActivationPanelButton closeButton;
  public final ActivationPanelButton secondaryButton;

  private final ActionListener defaultCloseListener;
  private final ActionListener plainCloseListener;

  private final Content defaultCloseButtonContent;

  public static ActivationPanelButtonManager createForStandalone(ActionListener closeListener) {
    return new ActivationPanelButtonManager(NO_ACTION, closeListener, true);
  }

  public static ActivationPanelButtonManager createForIDE(
      ActionListener openConfigurationCloseListener,
      ActionListener closeListener) {
    return new ActivationPanelButtonManager(openConfigurationCloseListener, closeListener, false);
  }

  private ActivationPanelButtonManager(
      ActionListener openConfigurationCloseListener,
      ActionListener closeListener,
      boolean isStandalone) {
    primaryButton = new ActivationPanelButton();
    closeButton = new ActivationPanelButton();
    secondaryButton = new ActivationPanelButton();

    // Standalone: the default close button reads "Close" and uses closeListener; IDE: it reads
    // "Open JRebel Configuration" and uses the configuration listener. The plain close listener is
    // kept for setCloseButtonCloseContent in both modes.
    defaultCloseListener = isStandalone ? closeListener : openConfigurationCloseListener;
    plainCloseListener = closeListener;
    defaultCloseButtonContent = isStandalone ? Content.CLOSE : Content.OPEN_CONF;

    setCloseButtonDefaultContent();
    secondaryButton.hideButton();
  }

  public void setPrimaryButtonContent(Content content, ActionListener listener) {
    content.inject(primaryButton, listener);
  }

  public void setCloseButtonContent(Content content, ActionListener listener) {
    content.inject(closeButton, listener);
  }

  public void setSecondaryButtonContent(Content content, ActionListener listener) {
    content.inject(secondaryButton, listener);
  }

  public void setCloseButtonDefaultContent() {
    setCloseButtonContent(defaultCloseButtonContent, defaultCloseListener);
  }

  public void setCloseButtonCloseContent() {
    setCloseButtonContent(Content.CLOSE, plainCloseListener);
  }

  public enum Content {
    CLOSE("Close"),
    ACTIVATE_JREBEL("Activate JRebel"),
    EXTEND_MY_TRIAL("Contact us"),
    OPEN_CONF("Open JRebel Configuration"),
    ACTIVATE("Activate"),
    BUY_A_LICENSE("Buy a license"),
    CHANGE_LICENSE("Change license"),
    ENTER_A_LICENSE("Enter a license");

    private final String name;

    Content(String name) {
      this.name = name;
    }

    /**
     * Enabling, showing and relabelling first means a button that was hidden or disabled earlier
     * becomes usable again; clearing before adding leaves only the given listener among those
     * added through the button.
     */
    public void inject(
        ActivationPanelButton activationPanelButton,
        ActionListener listener) {
      activationPanelButton.setEnabled(true);
      activationPanelButton.setVisible(true);
      activationPanelButton.setText(name);
      activationPanelButton.clearActionListeners();
      activationPanelButton.addActionListener(listener);
    }
  }
}
