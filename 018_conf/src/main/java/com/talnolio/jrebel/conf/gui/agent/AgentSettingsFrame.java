/*
 * Opens the advanced agent settings as a standalone window. It creates a fresh wizard config and
 * passes it in, so the panel's Save button writes the settings through that config instead of only
 * updating them in memory.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.WizardConfigImpl;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import javax.swing.JFrame;

/**
 * Standalone agent settings GUI.
 */
public class AgentSettingsFrame extends JFrame {
  private static final long serialVersionUID = 1L;

  public AgentSettingsFrame() {
    WizardConfig config = new WizardConfigImpl();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setContentPane(new AgentSettingsPanel(config));
    setSize(670, 700);
    setLocationRelativeTo(null);
    setTitle("JRebel Agent Settings");
    SwingUtil.initIcon(this);
    setVisible(true);
  }
}
