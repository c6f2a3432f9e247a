/*
 * Shows the given settings panel in a modal dialog. Because the dialog is modal, the constructor
 * does not return until the window is closed by the panel's buttons or by the user.
 */
package com.talnolio.jrebel.conf.gui.agent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Dialog for advanced agent settings.
 */
public class AgentSettingsDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  public AgentSettingsDialog(JFrame frame, AgentSettingsPanel panel) {
    super(frame, "JRebel Agent Settings", true);
    
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setContentPane(panel);
    setSize(670, 700);
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
