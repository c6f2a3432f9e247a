/*
 * Builds the logging tab: a checkbox for console output and a group for file logging, each bound
 * to one option of the given log config. The level combo box, file field, browse button and
 * performance checkbox are all made dependent on the log-to-file option, so they follow that
 * checkbox. The browse button opens a save-style file chooser and writes the approved file into
 * the log file option, showing any failure in an error dialog. The addKeyListener override
 * forwards key listeners to every control.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.LogConfig;
import com.talnolio.jrebel.conf.bus.agent.LogLevel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingOptionUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Logging tab panel for the agent tabbed page.
 */
public class LoggingPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  /**
   * Edited in place through the bindings and through the browse action.
   */
  private final LogConfig config;
  private JComboBox logLevelComboBox;
  private JCheckBox standardOutputLogEnabledCheckbox;
  private JButton logFileBrowseButton;
  private JTextField logFileField;
  private JCheckBox perfomanceLogEnabledCheckBox;
  private JCheckBox logEnabledCheckbox;

  public LoggingPanel(LogConfig config) {
    this.config = config;
    initGUI();
  }
  
  @SuppressWarnings("serial")
  private void initGUI() {
    FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu", "5dlu, pref, 5dlu, pref, 5dlu");
    this.setLayout(thisLayout);
    // Gives the tab a preferred size of 400 by 300, which the tabbed pane can use when sizing
    // itself.
    this.setPreferredSize(new Dimension(400, 300));
    {
      standardOutputLogEnabledCheckbox = new JCheckBox();
      standardOutputLogEnabledCheckbox.setText("Show JRebel messages in standard output");
      SwingOptionUtil.bind(standardOutputLogEnabledCheckbox, config.standardOutputLogEnabled());
      this.add(standardOutputLogEnabledCheckbox, new CellConstraints("2, 2, 1, 1, default, default"));
    }
    {
      JPanel logFilePanel = new JPanel();
      logFilePanel.setBorder(BorderFactory.createTitledBorder("Logging"));
      // Column 4 grows with the window and holds the level and path fields, and column 6 holds the
      // browse button. The level combo spans columns 4 to 6 so it lines up with the field and
      // button together.
      FormLayout logFilePanelLayout = new FormLayout(
        "2dlu, pref, 5dlu, fill:default:grow, 2dlu, pref, 2dlu",
        "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 2dlu");
      logFilePanel.setLayout(logFilePanelLayout);
      this.add(logFilePanel, new CellConstraints("2, 4, 1, 1, default, default"));
      {
        logEnabledCheckbox = new JCheckBox();
        logEnabledCheckbox.setText("Log to file (jrebel.log)");
        SwingOptionUtil.bind(logEnabledCheckbox, config.logEnabled());
        logFilePanel.add(logEnabledCheckbox, new CellConstraints("2, 2, 5, 1, default, default"));
      }      
      {
        JLabel logLevelLabel = new JLabel();
        logLevelLabel.setText("Log level:");
        logFilePanel.add(logLevelLabel, new CellConstraints("2, 4, 1, 1, default, default"));
        ComboBoxModel logLevelComboBoxModel = new DefaultComboBoxModel(LogLevel.ALL_LEVELS);
        logLevelComboBox = new JComboBox();
        logLevelComboBox.setModel(logLevelComboBoxModel);
        // Copies a text field's background so the combo box matches the path field below it.
        logLevelComboBox.setBackground((new JTextField()).getBackground());
        SwingOptionUtil.bind(logLevelComboBox, config.logLevel());
        // The enabled state follows the log-to-file option, as it does for the field, the button
        // and the checkbox below.
        SwingOptionUtil.enableIf(logLevelComboBox, config.logEnabled());
        logFilePanel.add(logLevelComboBox, new CellConstraints("4, 4, 3, 1, default, default"));
      }
      {
        JLabel logFileLabel = new JLabel();
        logFileLabel.setText("Custom log file location:");
        logFilePanel.add(logFileLabel, new CellConstraints("2, 6, 1, 1, default, default"));
      }
      {
        logFileField = new JTextField();
        logFileField.addMouseListener(new PopupListener());
        SwingOptionUtil.bind(logFileField, config.logFile());
        SwingOptionUtil.enableIf(logFileField, config.logEnabled());
        logFilePanel.add(logFileField, new CellConstraints("4, 6, 1, 1, default, default"));
      }
      {
        logFileBrowseButton = new JButton();
        logFileBrowseButton.setText("Browse...");
        logFileBrowseButton.addActionListener(this);
        SwingOptionUtil.enableIf(logFileBrowseButton, config.logEnabled());
        logFilePanel.add(logFileBrowseButton, new CellConstraints("6, 6, 1, 1, default, default"));
      }
      {
        perfomanceLogEnabledCheckBox = new JCheckBox();
        perfomanceLogEnabledCheckBox.setText("Enable performance statistics logging (requires JDK1.5+)");
        SwingOptionUtil.bind(perfomanceLogEnabledCheckBox, config.perfomanceLogEnabled());
        SwingOptionUtil.enableIf(perfomanceLogEnabledCheckBox, config.logEnabled());
        logFilePanel.add(perfomanceLogEnabledCheckBox, new CellConstraints("2, 8, 5, 1, default, default"));
      }
    }

  }

  @Override
  public synchronized void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    standardOutputLogEnabledCheckbox.addKeyListener(l);
    logEnabledCheckbox.addKeyListener(l);
    logLevelComboBox.addKeyListener(l);
    logFileField.addKeyListener(l);
    logFileBrowseButton.addKeyListener(l);
    perfomanceLogEnabledCheckBox.addKeyListener(l);
  }

  public void actionPerformed(ActionEvent e) {
    // The browse button is the only component that registers this panel for actions, so no source
    // check is needed.
    onBrowse();
  }

  private void onBrowse() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Choose JRebel log file");
    // Browsing starts in the install directory.
    fc.setCurrentDirectory(RebelUtil.getInstallDir());
    File file = config.logFile().get();
    // When no log file is set yet, a file named jrebel.log is preselected so the dialog has a
    // default name.
    if (file == null) {
      file = new File("jrebel.log");
    }
    fc.setSelectedFile(file);
    // Only files can be picked. The save dialog also lets the user type the name of a file that
    // does not exist yet.
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(SwingUtil.getWindowForComponent(this))) {
      file = fc.getSelectedFile();
      // If no file comes back even after approval, the option is not touched.
      if (file != null) {
        try {
          config.logFile().set(file);
        } catch (Exception e) {
          // A failure to set the option is reported over the parent component and not propagated.
          ErrorUtil.showError(getParent(), e);
        }
      }
    }
  }
}
