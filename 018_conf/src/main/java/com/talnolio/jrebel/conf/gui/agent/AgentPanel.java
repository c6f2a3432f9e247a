/*
 * Builds the wizard's agent settings page: a title, a button for advanced settings, and a simple
 * logging form bound directly to the shared agent config. The advanced settings panel is built
 * once and reused. Each button press first resets that panel's working copy from the agent config,
 * then shows the panel in a modal dialog.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Agent settings page in the wizard.
 */
public class AgentPanel extends JPanel implements ActionListener, Helper {
  private static final long serialVersionUID = 1L;

  /**
   * Shared by the simple logging form and the advanced panel, so both read and write the same
   * settings.
   */
  private final AgentConfig agentConfig;
  private AgentSettingsPanel advancedPanel;
  
  public AgentPanel(AgentConfig agentConfig) {
    this.agentConfig = agentConfig;
    initGUI();
  }
  
  @SuppressWarnings("serial")
  private void initGUI() {
    FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu, pref, 5dlu", "2dlu, pref, 5dlu, fill:default:grow");
    this.setLayout(thisLayout);
    {
      JLabel title = new JLabel();
      title.setText("<html><h2>Agent Settings:</h2></html>");
      this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));
    }
    {
      JButton advancedButton = new JButton();
      advancedButton.setText("<html>&nbsp;&nbsp;Advanced settings...&nbsp;&nbsp;</html>");
      advancedButton.addActionListener(this);
      this.add(advancedButton, new CellConstraints("4, 2, 1, 1, right, default"));
    }

    this.add(new SimpleLoggingPanel(agentConfig), new CellConstraints("2, 4, 3, 1, default, default"));
    // Built only once here. Each opening refreshes its editable copy instead of rebuilding all the
    // tabs.
    advancedPanel = new AgentSettingsPanel(agentConfig); 
  }

  public void actionPerformed(ActionEvent e) {
    // revert unsaved changes
    advancedPanel.reinit();
    // The cast expects this page to sit inside a JFrame, because the dialog constructor takes a
    // JFrame as owner.
    JFrame owner = (JFrame) SwingUtil.getWindowForComponent(this);
    new AgentSettingsDialog(owner, advancedPanel);
  }

  public void help() {
    try {
      // Any failure to open the manual page is shown as an error dialog over this page rather than
      // propagated.
      DocUtil.openManual("agent.html");
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
