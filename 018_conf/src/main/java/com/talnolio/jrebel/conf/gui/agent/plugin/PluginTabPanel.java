/*
 * Plugin settings tab built on a PluginConfig: two checkboxes tied to config options, a scrolling
 * list of embedded plugins grouped by category, and a button that opens the custom plugins dialog.
 * The plugin list's enabled state is tied to the embedded-plugins option through SwingOptionUtil,
 * and the list panel passes that state down to its group panels' checkboxes. Key listeners added
 * here are forwarded to every child, and the children pass them further down.
 */
package com.talnolio.jrebel.conf.gui.agent.plugin;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.gui.util.SwingOptionUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PluginTabPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;
  private final PluginConfig config;
  private JCheckBox embeddedPluginsCheckbox;
  private JCheckBox pluginLoadingFatalCheckbox;
  private PluginListPanel pluginListPanel;
  private JButton customPluginButton;

  public PluginTabPanel(PluginConfig config) {
    this.config = config;
    initGUI();
  }

  private void initGUI() {
    FormLayout thisLayout = new FormLayout(
        "5dlu, fill:default:grow, 5dlu",
        "5dlu, pref, 5dlu, pref, 5dlu, fill:default:grow, 5dlu, pref, 5dlu");
    setLayout(thisLayout);
    {
      embeddedPluginsCheckbox = new JCheckBox();
      embeddedPluginsCheckbox.setText("Enable embedded plugins");
      SwingOptionUtil.bind(embeddedPluginsCheckbox, config.embeddedPluginsEnabled());
      add(embeddedPluginsCheckbox, new CellConstraints("2, 2, 1, 1, default, default"));
    }
    {
      pluginLoadingFatalCheckbox = new JCheckBox();
      pluginLoadingFatalCheckbox.setText("Treat plugin errors as fatal (for debugging)");
      pluginLoadingFatalCheckbox.setToolTipText("<html>For debugging and testing purposes. All plugin loading is fatal <br>in the sense that if something happens with plugin initialization <br>the Exception is propagated until JRebel dies</html>");
      SwingOptionUtil.bind(pluginLoadingFatalCheckbox, config.pluginLoadingFatal());
      add(pluginLoadingFatalCheckbox, new CellConstraints("2, 4, 1, 1, default, default"));
    }
    {
      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setBorder(BorderFactory.createTitledBorder("Enabled embedded plugins"));
      add(scrollPane, new CellConstraints("2, 6, 1, 1, default, default"));
      {
        pluginListPanel = new PluginListPanel(config);
        SwingOptionUtil.enableIf(pluginListPanel, config.embeddedPluginsEnabled());
        scrollPane.setViewportView(pluginListPanel);
      }
    }
    {
      customPluginButton = new JButton();
      // Non-breaking spaces in the HTML pad the button text on both sides.
      customPluginButton.setText("<html>&nbsp;&nbsp;Custom plugins...&nbsp;&nbsp;</html>");
      customPluginButton.addActionListener(this);
      add(customPluginButton, new CellConstraints("2, 8, 1, 1, left, default"));
    }
  }

  /**
   * Uses the fields that initGUI sets, so it relies on the constructor having run initGUI first.
   */
  public synchronized void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    embeddedPluginsCheckbox.addKeyListener(l);
    pluginLoadingFatalCheckbox.addKeyListener(l);
    pluginListPanel.addKeyListener(l);
    customPluginButton.addKeyListener(l);
  }

  /**
   * Only the custom plugins button reports here. The dialog is modal, so this call blocks until it
   * is closed, and edits reach the config only if it is closed with OK.
   */
  public void actionPerformed(ActionEvent e) {
    Window owner = SwingUtil.getWindowForComponent(this);
    CustomPluginDialog.openDialog(owner, config);
  }

}
