package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A tab of the activation dialog: shows the messages of the licensing on its message label and sets up the dialog's
 * buttons when it is displayed.
 */
public abstract class AbstractActivationPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private static final Color ERROR_COLOR = new Color(200, 40, 40);
  private static final Color SUCCESS_COLOR = new Color(60, 140, 30);

  protected final ActivationPanelButtonManager buttonManager;

  protected AbstractActivationPanel(@NotNull ActivationPanelButtonManager buttonManager) {
    this.buttonManager = buttonManager;
  }

  protected abstract JLabel getMessageLabel();

  protected abstract void updateButtons();

  public abstract void setFormEnabled(boolean state);

  public void onPanelDisplayed() {
    updateButtons();
  }

  public void showMessage(@NotNull ActivationPanelMessage message) {
    JLabel label = getMessageLabel();
    label.setText(Messages.wrapHtml(message.getText(), true));
    label.setForeground(message.getType() == ActivationPanelMessage.Type.ERROR ? ERROR_COLOR
        : message.getType() == ActivationPanelMessage.Type.SUCCESS ? SUCCESS_COLOR : null);
    label.setVisible(true);
    setFormEnabled(message.getType() != ActivationPanelMessage.Type.IN_PROGRESS);
  }

  public void clearMessage() {
    getMessageLabel().setText(" ");
    setFormEnabled(true);
  }
}
