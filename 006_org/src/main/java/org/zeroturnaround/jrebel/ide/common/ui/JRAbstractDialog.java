package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base of the JRebel dialogs: the ESC key is handed to {@link #onESCKeyPressing(ActionEvent)}.
 */
public abstract class JRAbstractDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  protected JRAbstractDialog(Frame parent) {
    super(parent);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        onESCKeyPressing(e);
      }
    });
  }

  public abstract void onESCKeyPressing(ActionEvent e);
}
