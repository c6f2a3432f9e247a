package com.talnolio.jrebel.ide.jdev.config.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import oracle.ide.boot.Launcher;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.Screens;

/** Preferences > JRebel > Activation, as JDeveloper's stand-in opens it from extension.xml: the licence check stays in force. */
class RebelActivationPanelTest {

  @Test
  void refusedLicenceKeyIsShown() throws Exception {
    Launcher.start();
    RebelActivationPanel panel = null;
    for (Object page : Launcher.getPages()) {
      if (page instanceof RebelActivationPanel) panel = (RebelActivationPanel) page;
    }
    panel.onEntry(null);
    Screens.find(panel, JTextArea.class).get(0).setText("not-a-licence-key");
    for (AbstractButton button : Screens.find(panel, AbstractButton.class)) {
      if ("Activate".equals(button.getText())) button.doClick();
    }
    SwingUtilities.invokeAndWait(() -> { });

    boolean statusShown = false;
    for (JLabel label : Screens.find(panel, JLabel.class)) {
      statusShown |= label.getText() != null && label.getText().startsWith("License error:");
    }
    assertTrue(statusShown);
    boolean refusalShown = false;
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing() && "JRebel".equals(((JDialog) window).getTitle())) {
        for (JOptionPane pane : Screens.find(window, JOptionPane.class)) {
          refusalShown |= String.valueOf(pane.getMessage()).contains("JRebel activation failed");
        }
        window.dispose();
      }
    }
    assertTrue(refusalShown);
  }
}
