/*
 * Edits agent settings through a cloned working copy, so changes stay provisional until confirmed.
 * Each tab is bound to one part of that copy. OK or Save copies the working values back into the
 * real config and, when a wizard config was given, saves it. Cancel and Escape close the window
 * without copying anything back. Reset reloads the copy from the real config, and Load defaults
 * resets only the copy. The wizard and the standalone window share this class and differ only in
 * whether the wizard config is null.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.gui.agent.custom.CustomPropListPanel;
import com.talnolio.jrebel.conf.gui.agent.packages.PackagePanel;
import com.talnolio.jrebel.conf.gui.agent.plugin.PluginTabPanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Agent advanced settings panel.
 * This panel will be displayed both in the standalone mode and as part of the wizard.
 */
public class AgentSettingsPanel extends JPanel implements ActionListener, KeyListener {
  private static final long serialVersionUID = 1L;

  // non-null if this is running standalone
  private final WizardConfig config;

  /**
   * The config the caller owns. It changes only when OK or Save copies the working values into it.
   */
  private final AgentConfig realAgentConfig;
  /**
   * The working clone that every tab edits. Discarded edits stay in it until the next revert.
   */
  private final AgentConfig tempAgentConfig;
  
  private JTabbedPane tabbedPane;
  private JButton revertButton;
  private JButton defaultButton;
  private JButton okButton;
  private JButton cancelButton;


  /**
   * Create the gui to run inside the configuration wizard.
   */
  public AgentSettingsPanel(AgentConfig agentConfig) {
    this(agentConfig, null);
  }

  /**
   * Create the gui to run standalone.
   */
  public AgentSettingsPanel(WizardConfig config) {
    this(config.getAgentConfig(), config);
  }

  private AgentSettingsPanel(AgentConfig agentConfig, WizardConfig config) {
    realAgentConfig = agentConfig;
    // Because of this clone, edits in the tabs never touch the caller's config directly.
    tempAgentConfig = (AgentConfig)agentConfig.clone();

    this.config = config;
    initGUI();
  }

  private void initGUI() {
    FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu", "5dlu, fill:default:grow, 5dlu, pref, 5dlu");
    this.setLayout(thisLayout);
    {
      tabbedPane = new JTabbedPane();
      // The key listener is added to the tabbed pane and to each tab. The features and logging
      // tabs override addKeyListener and pass it on to their own controls, so Escape works
      // whichever of those controls has focus.
      tabbedPane.addKeyListener(this);
      tabbedPane.add("Logging", new LoggingPanel(tempAgentConfig.getLogging()));
      tabbedPane.add("Packages", new PackagePanel(tempAgentConfig.getPackages()));
      tabbedPane.add("Plugins", new PluginTabPanel(tempAgentConfig.getPlugins()));
      tabbedPane.add("Features", new FeaturePanel(tempAgentConfig.getFeatures()));
      tabbedPane.add("Custom", new CustomPropListPanel(tempAgentConfig.getCustom()));
      int count = tabbedPane.getTabCount();
      for (int i = 0; i < count; i++) {
        tabbedPane.getComponentAt(i).addKeyListener(this);
      }
      this.add(tabbedPane, new CellConstraints("2, 2, 1, 1, default, default"));
    }
    {
      JPanel buttonPanel = new JPanel();
      FormLayout buttonPanelLayout = new FormLayout(
        "pref, 5dlu, pref, 5dlu, fill:default:grow, pref, 5dlu, pref",
        "pref");
      // Columns 6 and 8 hold OK and Cancel, and grouping them gives both buttons the same width.
      buttonPanelLayout.setColumnGroups(new int[][]{ { 6, 8 } });
      buttonPanel.setLayout(buttonPanelLayout);
      this.add(buttonPanel, new CellConstraints("2, 4, 1, 1, default, default"));
      {
        revertButton = new JButton();
        revertButton.setText("<html>&nbsp;&nbsp;Reset&nbsp;&nbsp;</html>");
        revertButton.addActionListener(this);
        revertButton.addKeyListener(this);
        buttonPanel.add(revertButton, new CellConstraints("1, 1, 1, 1, default, default"));
      }
      {
        defaultButton = new JButton();
        defaultButton.setText("<html>&nbsp;&nbsp;Load defaults&nbsp;&nbsp;</html>");
        defaultButton.addActionListener(this);
        defaultButton.addKeyListener(this);
        buttonPanel.add(defaultButton, new CellConstraints("3, 1, 1, 1, default, default"));
      }
      
      {
        okButton = new JButton();
        // In standalone mode this button writes to a file, hence Save. In the wizard it only
        // copies the values back into the shared config.
        okButton.setText(isStandalone() ? "Save" : "OK");
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        buttonPanel.add(okButton, new CellConstraints("6, 1, 1, 1, default, default"));
      }

      {
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        buttonPanel.add(cancelButton, new CellConstraints("8, 1, 1, 1, default, default"));
      }

    }
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (revertButton.equals(source)) {
      revert();
    } else if (defaultButton.equals(source)) {
      // Only the working copy is reset. The real config stays unchanged until OK or Save.
      tempAgentConfig.loadDefaults();
    } else if (okButton.equals(source)) {
      close(true);
    } else if (cancelButton.equals(source)) {
      close(false);
    }
  }

  /**
   * Called before each showing in the wizard, so edits cancelled last time are dropped and the
   * first tab is shown again.
   */
  public void reinit() {
    tabbedPane.setSelectedIndex(0);
    revert();
  }

  private void revert() {
    tempAgentConfig.readValuesFrom(realAgentConfig);
  }

  private boolean isStandalone() {
    return config != null;
  }

  private void close(boolean doSave) {
    // When a save fails, the method returns early and the window stays open, so the user can retry
    // or cancel.
    if (doSave && !save()) {
      return;
    }
    // Hides and disposes whatever window holds this panel: the dialog in the wizard, or the frame
    // when standalone.
    Window window = SwingUtil.getWindowForComponent(this);
    window.setVisible(false);
    window.dispose();
  }

  private boolean save() {
    try {
      // The real config is updated before the file is written. If the write then fails, the values
      // have already been copied even though the method returns false.
      realAgentConfig.readValuesFrom(tempAgentConfig);
      if (isStandalone()) {
        config.save();
      }
      return true;

    } catch (FileNotFoundException e) {
      JOptionPane.showMessageDialog(this, "Cannot access file '" + config.getFile() + "'.", "Saving settings failed", JOptionPane.ERROR_MESSAGE);
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
    return false;
  }

  public void keyPressed(KeyEvent e) {
    // Escape behaves like Cancel and closes the window without saving.
    if (KeyEvent.VK_ESCAPE == e.getKeyCode()) {
      close(false);
    } 
  }

  public void keyReleased(KeyEvent e) {
    // Do nothing
  }

  public void keyTyped(KeyEvent e) {
    // Do nothing
  }
}
