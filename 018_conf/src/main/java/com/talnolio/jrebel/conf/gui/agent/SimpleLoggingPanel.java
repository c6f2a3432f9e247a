/*
 * Builds a titled "Logging" group that edits the LogConfig taken from the given AgentConfig. The
 * checkbox, level combo box and file field are each passed to SwingOptionUtil.bind with one of
 * that config's options. The combo box, file field and browse button are also passed to enableIf
 * with the logEnabled option. The panel listens to its own browse button: onBrowse shows a save
 * dialog and writes the chosen file into the logFile option, showing any exception from that write
 * through ErrorUtil.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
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

public class SimpleLoggingPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Fetched once in the constructor; every control below reads and writes options of this one
     * LogConfig object.
     */
    private final LogConfig logConfig;
    private JCheckBox logEnabledCheckbox;
    private JComboBox logLevelComboBox;
    private JTextField logFileField;
    private JButton logFileBrowseButton;

    public SimpleLoggingPanel(AgentConfig config) {
        this.logConfig = config.getLogging();

        initGUI();
    }
    
    private void initGUI() {
        // One growing column and one pref-height row, which holds only the titled inner panel.
        FormLayout thisLayout = new FormLayout("fill:default:grow", "pref");
        setLayout(thisLayout);
        setPreferredSize(new Dimension(400, 300));
        {
            JPanel logFilePanel = new JPanel();
            logFilePanel.setBorder(BorderFactory.createTitledBorder("Logging"));
            // Columns 2, 4 and 6 hold labels, the growing controls and the browse button; rows 2,
            // 4 and 6 hold the checkbox, the level and the file; the odd columns and rows are
            // gaps.
            FormLayout logFilePanelLayout = new FormLayout("2dlu, pref, 5dlu, fill:default:grow, 2dlu, pref, 2dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 2dlu");
            logFilePanel.setLayout(logFilePanelLayout);
            this.add(logFilePanel,new CellConstraints("1, 1, 1, 1, default, default"));
            {
                logEnabledCheckbox = new JCheckBox();
                logEnabledCheckbox.setText("Log to file (jrebel.log)");
                SwingOptionUtil.bind(logEnabledCheckbox, logConfig.logEnabled());
                // Spans five columns (2 to 6), so the checkbox runs the full width of the group.
                logFilePanel.add(logEnabledCheckbox, new CellConstraints("2, 2, 5, 1, default, default"));
            }
            
            {
                JLabel logLevelLabel = new JLabel();
                logLevelLabel.setText("Log level:");
                logFilePanel.add(logLevelLabel, new CellConstraints("2, 4, 1, 1, default, default"));
            }
            {
                ComboBoxModel logLevelComboBoxModel = 
                        new DefaultComboBoxModel(LogLevel.ALL_LEVELS);
                logLevelComboBox = new JComboBox();
                logLevelComboBox.setModel(logLevelComboBoxModel);
                SwingOptionUtil.bind(logLevelComboBox, logConfig.logLevel());
                SwingOptionUtil.enableIf(logLevelComboBox, logConfig.logEnabled());
                // Spans columns 4 to 6, so the combo box also covers the width of the browse
                // button column.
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
                SwingOptionUtil.bind(logFileField, logConfig.logFile());
                SwingOptionUtil.enableIf(logFileField, logConfig.logEnabled());
                // Takes only column 4, leaving column 6 of this row to the browse button.
                logFilePanel.add(logFileField, new CellConstraints("4, 6, 1, 1, default, default"));
            }
            {
                logFileBrowseButton = new JButton();
                logFileBrowseButton.setText("Browse...");
                // This is the only component the panel registers itself on, so actionPerformed
                // does not check the event source.
                logFileBrowseButton.addActionListener(this);
                SwingOptionUtil.enableIf(logFileBrowseButton, logConfig.logEnabled());
                logFilePanel.add(logFileBrowseButton, new CellConstraints("6, 6, 1, 1, default, default"));
            }
            
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Every action event goes straight to onBrowse, relying on the browse button being the
        // only registered source.
        onBrowse();
    }

    private void onBrowse() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose JRebel log file");
        // The chooser opens in the directory returned by RebelUtil.getInstallDir.
        fc.setCurrentDirectory(RebelUtil.getInstallDir());
        File file = logConfig.logFile().get();
        // With no file configured yet, the chooser proposes the relative name jrebel.log.
        if(file == null){file = new File("jrebel.log");}
        fc.setSelectedFile(file);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A save dialog lets the user name a log file that does not exist yet.
        int returnVal = fc.showSaveDialog(SwingUtil.getWindowForComponent(this));
        // Cancel or a chooser error leaves the logFile option unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();
            if (file != null) {
                try {
                    logConfig.logFile().set(file);
                } catch (Exception e) {
                    // Exceptions from set are shown to the user against the parent component and
                    // are not propagated.
                    ErrorUtil.showError(this.getParent(), e);
                }
            }
        }
    }
}
