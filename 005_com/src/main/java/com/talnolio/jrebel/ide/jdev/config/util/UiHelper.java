package com.talnolio.jrebel.ide.jdev.config.util;

import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.GraphicsEnvironment;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;

/**
 * Notifications of the add-in: a message window over JDeveloper, and the same line in the JRebel Console.
 */
public final class UiHelper {

  public static void showBalloon(String headerKey, final String text, final Icon icon) {
    final String header = MsgProvider.getMsg(headerKey);
    JRebelConsole.getInstance().info(header + ": " + text);
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane pane = new JOptionPane("<html><b>" + header + "</b><br>" + text + "</html>", JOptionPane.PLAIN_MESSAGE,
            JOptionPane.DEFAULT_OPTION, icon);
        JDialog dialog = pane.createDialog(Ide.getMainWindow(), "JRebel");
        dialog.setModal(false);
        dialog.setVisible(true);
      }
    });
  }
}
