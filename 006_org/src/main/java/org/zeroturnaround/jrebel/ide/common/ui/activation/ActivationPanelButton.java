/*
 * A button that remembers every action listener added through it, so all of them can be removed at
 * once when its label and action are replaced, and that can hide itself.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

public class ActivationPanelButton extends JButton {

  private static final long serialVersionUID = 5999653974299995340L;

  private final List<ActionListener> actionListeners = new ArrayList<>();

  @Override
  public void addActionListener(ActionListener listener) {
    actionListeners.add(listener);
    super.addActionListener(listener);
  }

  public void clearActionListeners() {
    for (ActionListener listener : actionListeners) {
      removeActionListener(listener);
    }
    actionListeners.clear();
  }

  public void hideButton() {
    setVisible(false);
  }
}
