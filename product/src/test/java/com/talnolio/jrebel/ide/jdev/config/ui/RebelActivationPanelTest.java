package com.talnolio.jrebel.ide.jdev.config.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import oracle.ide.boot.Launcher;

import org.junit.jupiter.api.Test;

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
    find(panel, JTextArea.class).get(0).setText("not-a-licence-key");
    for (AbstractButton button : find(panel, AbstractButton.class)) {
      if ("Activate".equals(button.getText())) button.doClick();
    }
    SwingUtilities.invokeAndWait(() -> { });

    boolean statusShown = false;
    for (JLabel label : find(panel, JLabel.class)) {
      statusShown |= label.getText() != null && label.getText().startsWith("License error:");
    }
    assertTrue(statusShown);
    boolean refusalShown = false;
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing() && "JRebel".equals(((JDialog) window).getTitle())) {
        JOptionPane pane = find(window, JOptionPane.class).get(0);
        refusalShown |= String.valueOf(pane.getMessage()).contains("JRebel activation failed");
        window.dispose();
      }
    }
    assertTrue(refusalShown);
  }

  private static <T> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Container) found.addAll(find((Container) c, type));
    }
    return found;
  }
}
