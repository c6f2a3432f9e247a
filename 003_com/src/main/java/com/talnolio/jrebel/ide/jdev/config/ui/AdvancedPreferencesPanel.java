/*
 * Builds an IDE preferences page for choosing the JRebel agent jar, the logging options and
 * debugger support. The constructor lays out three titled sections once, and the framework then
 * calls onEntry to load values into the controls and onExit to write them back. The agent choice,
 * the external jar path and the debugger flag are stored in RebelIdePreferences, which is looked
 * up from the context's property storage. The log file, performance logging and log level go to
 * the shared default JRebelConfiguration. The radio buttons and enableOrDisableInputs let the jar
 * path be edited only while the other-jar option is chosen, and each browse button copies a chosen
 * file into its text field.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.preferences.AgentSelection;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/**
 * The controls are fields so that layout, onEntry, onExit and the listeners all work on the same
 * instances.
 */
@RegisteredByExtension("com.talnolio.jrebel")
final class AdvancedPreferencesPanel extends DefaultTraversablePanel {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the external jar path from preferences; it is editable only while otherAgentSelection is
   * selected.
   */
  private final JTextField jrebelJarPath = new JTextField(44);

  private final JButton jrebelJarBrowseButton = new JButton(getMsg("general.browse"));

  private final JCheckBox performanceLogBox = new JCheckBox(getMsg("ide.prefs.log.performance"));

  /**
   * The model is filled once from LogLevel.getPreferredOrder(), so only those levels can be picked
   * and onExit can cast the selection back to LogLevel.
   */
  private final JComboBox comboLogLevel = new JComboBox(new DefaultComboBoxModel(LogLevel.getPreferredOrder().toArray()));

  /**
   * This text is replaced in onEntry with the bundled jar's version followed by "(Bundled)".
   */
  private final JRadioButton griffinAgentSelection = new JRadioButton("JRebel Agent");

  private final JRadioButton otherAgentSelection = new JRadioButton("Other jrebel.jar");

  private final JTextField logFilePath = new JTextField(44);

  private final JButton logFileBrowseButton = new JButton(getMsg("general.browse"));

  private final JCheckBox enableDebuggerCheckbox = new JCheckBox(getMsg("ide.prefs.debugger.enable"));

  /**
   * Only the layout is built here; the controls stay empty until onEntry loads the stored values.
   */
  AdvancedPreferencesPanel() {
    super();
    layoutControls();
  }

  /**
   * Lay out the controls
   */
  private void layoutControls() {
    // The call order sets the top-to-bottom order of the sections: jar path, then logging, then
    // debugger, followed by a vertical spring.
    FieldLayoutBuilder b = new FieldLayoutBuilder(this);
    addJrebelJarPathOptions(b);
    addLoggingOptions(b);
    addDebuggerOptions(b);
    b.addVerticalSpring();
  }

  private void addDebuggerOptions(FieldLayoutBuilder b) {
    JPanel debuggerOptionsPanel = new JPanel(new BorderLayout());
    TitledBorder debuggerOptionsBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.debugger.border"));
    debuggerOptionsPanel.setBorder(debuggerOptionsBorder);
    debuggerOptionsPanel.add(enableDebuggerCheckbox);
    enableDebuggerCheckbox.setMargin(new Insets(3, 4, 3, 0));
    // The label is empty because the titled border already names the section.
    b.addVerticalField("", debuggerOptionsPanel);
  }

  private void addLoggingOptions(FieldLayoutBuilder b) {
    JLabel loggingLevelLabel = new JLabel(getMsg("ide.prefs.log.level"));
    JPanel performanceLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    performanceLogPanel.add(performanceLogBox);
    JPanel comboLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    comboLogPanel.add(comboLogLevel);
    comboLogPanel.add(Box.createHorizontalGlue());
    JPanel logPanel = new JPanel(new BorderLayout());
    TitledBorder logBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.log.border"));
    logPanel.setBorder(logBorder);
    JPanel logLevelPanel = new JPanel();
    logPanel.add(logLevelPanel, BorderLayout.NORTH);
    // GroupLayout places three rows: the level label with its combo, the performance checkbox, and
    // the log path field with its browse button.
    GroupLayout layout = new GroupLayout(logLevelPanel);
    logLevelPanel.setLayout(layout);
    layout.setAutoCreateGaps(true);
    JPanel pathPanel = makeLabelFieldPanel(new JLabel(getMsg("ide.prefs.log.file.path")), logFilePath);
    JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    logFileBrowseButton.addActionListener(new LogFilePathActionListener());
    browsePanel.add(logFileBrowseButton);
    layout.setHorizontalGroup(layout.createParallelGroup()
                                    .addGroup(layout.createSequentialGroup()
                                                    .addComponent(loggingLevelLabel)
                                                    .addComponent(comboLogPanel))
                                    .addComponent(performanceLogPanel)
                                    .addGroup(layout.createSequentialGroup()
                                                    .addComponent(pathPanel)
                                                    .addComponent(browsePanel)));
    // The label and the browse panel are centred inside their baseline rows, so they line up with
    // the combo and the path panel beside them.
    layout.setVerticalGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(loggingLevelLabel, GroupLayout.Alignment.CENTER)
                                                    .addComponent(comboLogPanel))
                                    .addComponent(performanceLogPanel)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(browsePanel, GroupLayout.Alignment.CENTER)
                                                    .addComponent(pathPanel)));
    b.addVerticalField("", logPanel);
  }

  private void addJrebelJarPathOptions(FieldLayoutBuilder b) {
    jrebelJarPath.setMargin(new Insets(0, 2, 0, 2));
    jrebelJarPath.setHorizontalAlignment(SwingConstants.LEFT);
    JPanel jarPathPanel = new JPanel();
    TitledBorder jarPathBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.jar.path.border"));
    jarPathPanel.setBorder(jarPathBorder);
    otherAgentSelection.setToolTipText("Use a different jrebel.jar version or the nightly build.");
    JPanel griffinAgentSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    griffinAgentSelectionPanel.add(griffinAgentSelection);
    JPanel otherAgentSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    otherAgentSelectionPanel.add(otherAgentSelection);
    // Both buttons share one ButtonGroup, so selecting one clears the other; each button reruns
    // enableOrDisableInputs so the path field follows the choice at once.
    JRadioButton[] buttons = {griffinAgentSelection, otherAgentSelection};
    ButtonGroup buttonGroup = new ButtonGroup();
    for (JRadioButton button : buttons) {
      buttonGroup.add(button);
      button.addActionListener(new UseEmbeddedJRebelActionListener());
    }
    JPanel pathPanel = makeLabelFieldPanel(new JLabel(getMsg("ide.prefs.jar.path")), jrebelJarPath);
    JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    jrebelJarBrowseButton.addActionListener(new JRebelJarPathActionListener());
    browsePanel.add(jrebelJarBrowseButton);
    GroupLayout layout = new GroupLayout(jarPathPanel);
    jarPathPanel.setLayout(layout);
    layout.setAutoCreateGaps(true);
    // The radio rows and the path row share one leading-aligned column, and the path row is a
    // sequence of the field panel and its browse panel.
    layout.setHorizontalGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(griffinAgentSelectionPanel)
                                                    .addComponent(otherAgentSelectionPanel)
                                                    .addGroup(layout.createSequentialGroup()
                                                                    .addComponent(pathPanel)
                                                                    .addComponent(browsePanel))));
    layout.setVerticalGroup(layout.createSequentialGroup()
                                    .addComponent(griffinAgentSelectionPanel)
                                    .addComponent(otherAgentSelectionPanel)
                                    .addGroup(layout.createParallelGroup()
                                                    .addComponent(pathPanel)
                                                    .addComponent(browsePanel)));
    b.addVerticalField("", jarPathPanel);
  }

  /**
   * Builds a single GridBag row and reuses one constraints object. The label is added while its
   * weight and insets are still the defaults; the component then gets weightx 1000 with 8 pixels
   * of inset on the left and 16 on the right, so nearly all extra width goes to the field.
   */
  private static JPanel makeLabelFieldPanel(JLabel label, JComponent component) {
    JPanel result = new JPanel(new GridBagLayout());
    GridBagConstraints gb = new GridBagConstraints();
    gb.gridy = 0;
    gb.fill = GridBagConstraints.HORIZONTAL;
    gb.anchor = GridBagConstraints.EAST;
    result.add(label, gb);
    gb.weightx = 1000.0;
    gb.insets = new Insets(0, 8, 0, 16);
    result.add(component, gb);
    return result;
  }

  /**
   * The text field is made read-only rather than disabled, so the stored path stays visible; only
   * the browse button is disabled.
   */
  private void enableOrDisableInputs() {
    if (otherAgentSelection.isSelected()) {
      jrebelJarPath.setEditable(true);
      jrebelJarBrowseButton.setEnabled(true);
    } else {
      jrebelJarPath.setEditable(false);
      jrebelJarBrowseButton.setEnabled(false);
    }
  }

  /**
   * Invoked by the framework when the panel needs to display. This method
   * initializes the controls from the stored preferences and configuration.
   *
   * @param context Property context
   */
  public void onEntry(TraversableContext context) {
    // Preferences come from this context's storage, while the logging values come from the global
    // default configuration.
    RebelIdePreferences data = getRebelProperties(context);
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    jrebelJarPath.setText(data.getExternalJRebelJarPath());
    AgentSelection selection = data.getAgentSelection();
    // Any value other than OTHER selects the bundled agent button.
    switch (selection) {
      case OTHER:
        otherAgentSelection.setSelected(true);
        break;
      default:
        griffinAgentSelection.setSelected(true);
        break;
    }
    JRebel griffinJar = ConfigurationUtil.getGriffinJRebelJar();
    // "%s %s" joins the jar's readable version info and "(Bundled)" with a single space.
    griffinAgentSelection.setText(String.format("%s %s", griffinJar.getJRebelJar().getHumanReadableVersionInfo(), "(Bundled)"));
    enableDebuggerCheckbox.setSelected(data.isEnableDebuggerSupport());
    logFilePath.setText(rebelConf.logFile().getValue().getAbsolutePath());
    performanceLogBox.setSelected(rebelConf.performanceLogging().getValue());
    // If the stored level leaves no item selected (index -1), INFO is chosen, so onExit reads a
    // level from the combo.
    comboLogLevel.setSelectedItem(rebelConf.logLevel().getValue());
    if (comboLogLevel.getSelectedIndex() < 0) {
      comboLogLevel.setSelectedItem(LogLevel.INFO);
    }
    // This runs after the radio selection is restored so that the jar path controls match the
    // loaded choice.
    enableOrDisableInputs();
  }

  /**
   * Invoked by the framework when the user navigates off this panel.
   *
   * @param context Property context
   */
  public void onExit(TraversableContext context) {
    RebelIdePreferences data = getRebelProperties(context);
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    // The jar path is trimmed before it is stored; the log path below is checked with trim but
    // stored untrimmed.
    data.setExternalJRebelJarPath(jrebelJarPath.getText().trim());
    AgentSelection selection;
    // The bundled (GRIFFIN) choice is the default whenever OTHER is not selected.
    if (otherAgentSelection.isSelected()) {
      selection = AgentSelection.OTHER;
    } else {
      selection = AgentSelection.GRIFFIN;
    }
    data.setAgentSelection(selection);
    data.setEnableDebuggerSupport(enableDebuggerCheckbox.isSelected());

    // Blank or whitespace-only text restores the default log file; any other text becomes a File
    // as typed, so " a.log" keeps its leading space.
    String path = logFilePath.getText();
    if (path == null || path.trim().length() == 0) {
      rebelConf.logFile().setValue(JRebelConfiguration.getDefaultLogFile());
    } else {
      rebelConf.logFile().setValue(new File(logFilePath.getText()));
    }
    rebelConf.performanceLogging().setValue(performanceLogBox.isSelected());
    // The cast holds because the model contains only LogLevel values.
    rebelConf.logLevel().setValue((LogLevel) comboLogLevel.getSelectedItem());
  }

  private static RebelIdePreferences getRebelProperties(TraversableContext tc) {
    // Each call looks up preferences through the context's property storage, so onEntry and onExit
    // use the storage of the context they are given.
    return RebelIdePreferences.getInstance(tc.getPropertyStorage());
  }

  /**
   * Gets message from bundle
   *
   * @param key Message key
   * @return message
   */
  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }

  /**
   * Attached to both radio buttons, so clicking either one refreshes the editable state of the jar
   * path controls.
   */
  class UseEmbeddedJRebelActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      enableOrDisableInputs();
    }
  }

  class JRebelJarPathActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // A fresh chooser is created on each click, so no folder or filter carries over between
      // uses.
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("ide.prefs.popup.jar.path"));
      // The chooser starts from whatever is currently in the field, including text the user typed
      // by hand.
      chooser.setSelectedFile(new File(jrebelJarPath.getText()));
      // The field changes only on approval; cancelling the dialog leaves the current path as it
      // was.
      if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(AdvancedPreferencesPanel.this)) {
        jrebelJarPath.setText(chooser.getSelectedFile().toString());
      }
    }
  }

  class LogFilePathActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Same pattern as the jar chooser, but it fills the log file field; onExit later turns that
      // text into the configured log file.
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("ide.prefs.popup.log.file.path"));
      chooser.setSelectedFile(new File(logFilePath.getText()));
      if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(AdvancedPreferencesPanel.this)) {
        logFilePath.setText(chooser.getSelectedFile().toString());
      }
    }
  }
}
