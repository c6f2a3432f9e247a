/*
 * Provides a JDeveloper project-settings page with two sections: a button that writes rebel.xml
 * for the project being edited, and a remote-server section with an enable checkbox, a URL field,
 * a status label and a connection test. On page entry, onProjectPanelEntry loads the stored
 * properties and fills the remote section from the project's module-specific server when that
 * selection is active. On exit, onExit writes the checkbox and URL back to the shared
 * remote-server configurations. The constructor builds every Swing field, so entry and exit depend
 * on it having run. Connection-test results come through a callback and are passed to the Swing
 * thread before they touch the label and button.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.ide.jdev.JDeveloperInstall;
import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.preferences.RebelProjectProperties;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.net.URI;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelProjectPropertiesPanel extends ProjectSettingsTraversablePanel {

  /**
   * Shared by instance methods, the static debug helper and the inner listener.
   */
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  private static final long serialVersionUID = 1L;
  /**
   * The single key returned from getPropertyKeys.
   */
  private static final String[] DATA_KEYS = {"REBEL_XML_GENERATED_AT"};

  /**
   * Rebuilt from the context's property data on every panel entry and null until the first entry.
   * The debug logger reads it, and the generate button writes it in dev mode.
   */
  private RebelProjectProperties rebelProjectProperties;
  /**
   * Project from the last entry. The generate button prefers it over the IDE's active project.
   */
  private Project editedProject;

  private JTextField remoteServerUrlField;
  private JCheckBox remoteCheckbox;
  private JButton testConnectionBtn;
  private JLabel connectionStatusLabel;

  RebelProjectPropertiesPanel() {
    layoutControls();
  }

  private void layoutControls() {

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(createRebelXmlGeneratorPanel());
    add(createRemoteServersPanel());
    // In the vertical BoxLayout this filler can grow to 1000x1000, so it takes up the extra height
    // and keeps both sections packed at the top.
    add(new Box.Filler(new Dimension(0, 0), new Dimension(1000, 1000), new Dimension(1000, 1000)));
  }

  private JPanel createRebelXmlGeneratorPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    Border border = BorderFactory.createTitledBorder(MsgProvider.getMsg("project.props.xml.generator.border"));
    panel.setBorder(border);

    JButton button = new JButton(MsgProvider.getMsg("project.props.generate.xml"));
    button.addActionListener(new GenerateRebelXmlActionListener());

    panel.add(button);

    return panel;
  }

  private JPanel createRemoteServersPanel() {
    JPanel panel = new JPanel();
    Border border = BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Remote server support"),
        BorderFactory.createEmptyBorder(8, 10, 10, 10));
    panel.setBorder(border);

    final FieldLayoutBuilder b = new FieldLayoutBuilder(panel);

    JPanel row1 = new JPanel(new BorderLayout());

    remoteCheckbox = new JCheckBox("Remote server support");
    // Every selection change goes through updateRemoteServerPanel. A setSelected call that does
    // not change the state fires no item event.
    remoteCheckbox.addItemListener(this::remoteCheckboxClicked);

    row1.add(remoteCheckbox, BorderLayout.WEST);

    JHtmlLabel moreInfoLink = new JHtmlLabel("<a href=\"https://docs.product.example/remoteserver/jdeveloper.html\">More info</a>");
    moreInfoLink.addLinkListener((label, link) -> WebLink.browseAsync(link));
    row1.add(moreInfoLink, BorderLayout.EAST);

    b.add(b.headerField().component(row1));
    b.addVerticalGap();

    remoteServerUrlField = new JTextField();
    b.add(b.field().label().withText("Server URL").component(remoteServerUrlField));
    b.addVerticalGap();

    // A single space rather than empty text keeps the label's height, so the layout does not shift
    // when a status message appears.
    connectionStatusLabel = new JLabel(" ");
    b.addRow(connectionStatusLabel);
    b.addVerticalGap();

    testConnectionBtn = new JButton("Test Connection");
    testConnectionBtn.addActionListener(this::testConnection);
    b.addRow(testConnectionBtn);

    b.addRow(Box.createVerticalStrut(25));
    b.add(b.headerField().component(new JLabel(
        "<html>JRebel remote server support for JDeveloper is an experimental feature. " +
            "Please send all questions and feedback to support@vendor.example.</html>")));

    return panel;
  }

  /**
   * Passes a null URL, so unchecking and then rechecking keeps whatever URL was typed.
   */
  final void remoteCheckboxClicked(ItemEvent event) {
    if (event.getStateChange() == ItemEvent.DESELECTED) {
      updateRemoteServerPanel(false, null);
    } else {
      updateRemoteServerPanel(true, null);
    }
  }

  /**
   * Keeps the checkbox, URL field and test button in step and clears any old status. Entry passes
   * the stored URL, while the checkbox listener passes null so the field text stays as it is.
   */
  private void updateRemoteServerPanel(boolean enabled, String url) {
    remoteCheckbox.setSelected(enabled);
    remoteServerUrlField.setEnabled(enabled);
    if (url != null) {
      remoteServerUrlField.setText(url);
    }
    connectionStatusLabel.setText(" ");
    testConnectionBtn.setEnabled(enabled);
  }

  final void testConnection(ActionEvent e) {
    // Clears the previous result before a new attempt.
    reportConnectionStatus(" ", true, false);

    // Blocks overlapping tests. Only a report with finished=true enables the button again.
    testConnectionBtn.setEnabled(false);

    try {
      RemoteServerConfiguration conf = new RemoteServerConfiguration();
      conf.setUrl(new URI(remoteServerUrlField.getText()));
      // Unit of the timeout is whatever RemoteServerConfiguration defines.
      conf.setTimeout(5);

      // remoting's InfoRequestUtil.checkConnection takes no core version
      InfoRequestUtil.checkConnection(conf, (message, isSuccess, finished) ->
          SwingUtilities.invokeLater(() -> reportConnectionStatus(message, isSuccess, finished))
      );
    } catch (Exception ex) {
      reportConnectionStatus(ex.getMessage(), false, true);
    }
  }

  /**
   * Progress and success are shown in black, failure in red. Reports with finished=false leave the
   * button disabled.
   */
  private void reportConnectionStatus(String message, boolean isSuccess, boolean finished) {
    connectionStatusLabel.setForeground(isSuccess ? Color.BLACK : Color.RED);
    connectionStatusLabel.setText(message);
    if (finished) {
      testConnectionBtn.setEnabled(true);
    }
  }

  @Override
  public String getDataKey() {
    return "com.talnolio.jrebel.config.RebelProjectProperties";
  }

  @Override
  public String[] getPropertyKeys() {
    return DATA_KEYS;
  }

  @Override
  public void onProjectPanelEntry(TraversableContext context) {
    // Reloaded on each entry, so values changed elsewhere since the last visit are picked up.
    rebelProjectProperties = RebelProjectProperties.getInstance(getPropertyData(context));

    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow entry: ");
    }

    String serverUrl = null;

    final RemoteServerConfigurations remoteServers = IdeRemoting.getInstance().getConfigurations();
    final Project project = getProject(context);
    final JDeveloperProject ideModule = new JDeveloperProject(project);

    // Only a MODULE selection with a stored server supplies a URL. Any other case leaves serverUrl
    // null, so the checkbox starts unchecked and the field keeps its earlier text.
    if (remoteServers.getServerSelection(ideModule) == RemoteServerConfigurations.ServerSelection.MODULE) {
      RemoteServerConfiguration server = remoteServers.getModuleSpecificRemoteServer(ideModule);
      if (server != null) {
        serverUrl = server.getUrl().toString();
      }
    }

    editedProject = project;
    updateRemoteServerPanel(serverUrl != null, serverUrl);
  }

  @Override
  public void onExit(TraversableContext context) {
    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow exit: ");
    }
    final RemoteServerConfigurations remoteServers = IdeRemoting.getInstance().getConfigurations();
    final Project project = getProject(context);
    final JDeveloperProject ideModule = new JDeveloperProject(project);
    // A checked box builds a new configuration from the field text with sync enabled, switches the
    // module to MODULE and saves the server. rebel-remote.xml is generated only if the project
    // lacks one. A malformed URI throws before the selection changes, so the earlier selection
    // stays and the error is only logged.
    if (remoteCheckbox.isSelected()) {
      try {
        RemoteServerConfiguration serverConf = new RemoteServerConfiguration();
        serverConf.setUrl(new URI(remoteServerUrlField.getText()));
        serverConf.setSyncEnabled(true);
        remoteServers.setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.MODULE);
        remoteServers.setModuleSpecificRemoteServer(ideModule, serverConf);
        if (!RebelXmlUtil.hasRebelRemoteXml(project)) {
          RebelXmlUtil.generateRebelRemoteXml(project);
        }
      } catch (Exception e) {
        consoleLog.error("Failed to update remote server", e);
      }
    } else {
      // Unchecking only switches the selection to OFF. This code does not clear the stored module
      // server.
      remoteServers.setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.OFF);
    }
  }

  @Override
  public boolean isUserOnly() {
    return true;
  }

  private void printRebelXmlDebugLog(String prefix) {
    printRebelXmlDebugLog(rebelProjectProperties, prefix);
  }

  // ---- utility methods ---- //

  private static void printRebelXmlDebugLog(RebelProjectProperties rebelProjectProperties, String prefix) {
    // Writes the stored generation timestamp with the caller's prefix, which tells apart entry,
    // exit, project storage and UI storage.
    consoleLog.debug(prefix + "Rebel XML is generated at " + rebelProjectProperties.getRebelXmlGenerateAt());
  }

  // ---- inner classes ---- //

  class GenerateRebelXmlActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent evt) {
      consoleLog.debug("Generating rebel.xml");
      // The edited project is used first. The IDE's active project is the fallback when the panel
      // has not been entered yet.
      Project activeProject = editedProject != null ? editedProject : Ide.getActiveProject();
      if (activeProject == null) {
        consoleLog.error("Cannot generate rebel.xml because active project is null");
      } else {
        try {
          RebelXmlUtil.generateRebelXml(activeProject);

          // In dev mode the click time is stamped only into the UI copy, and then both the
          // project-stored value and the UI value are logged so any difference shows.
          if (JDeveloperInstall.IS_DEV_MODE) {
            Date date = new Date();
            rebelProjectProperties.setRebelXmlGenerateAt(date);
            printRebelXmlDebugLog(RebelProjectProperties.getInstance(activeProject), "Project storage: ");
            printRebelXmlDebugLog("UI storage: ");
          }

        } catch (Exception e) {
          // Generation failures go only to the console. The panel itself shows nothing.
          consoleLog.error(e.getMessage(), e);
        }
      }
    }
  }

}
