/*
 * Preferences page for activating a license from a license file path, a pasted license key, or a
 * license server URL with an email. onEntry reloads the default configuration, fills in the fields
 * and clears the dirty flag. Document listeners on all four fields set the flag again on any edit.
 * Leaving the page runs activate only when the flag is set, while the Activate button always runs
 * it. activate picks one source, shows a success or failure balloon, and always refreshes the
 * overview panel's license status at the end.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.UiHelper;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.icons.OracleIcons;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class RebelActivationPanel extends DefaultTraversablePanel {

  private static final long serialVersionUID = 1L;

  /**
   * Asked to refresh its license status in the finally block of activate, after every activation
   * attempt.
   */
  private OverviewPanel overviewPanel;

  private final JTextField licensePathField = new JTextField(44);
  private final JTextArea licenseCodeArea = new JTextArea();
  private final JTextField licenseServerUrlField = new JTextField(44);
  private final JTextField emailField = new JTextField(44);
  /**
   * Set by any edit to the four fields, and cleared by onEntry after loading and by onExit before
   * activating.
   */
  private boolean dirty;

  public RebelActivationPanel(OverviewPanel overviewPanel) {
    this.overviewPanel = overviewPanel;
    // Each field gets its own listener instance, and all of them only set the dirty flag.
    licensePathField.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseCodeArea.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseServerUrlField.getDocument().addDocumentListener(new DocumentChangeListener());
    emailField.getDocument().addDocumentListener(new DocumentChangeListener());

    layoutControls();
  }

  /**
   * Top to bottom the page holds the activation section (file, "or", key), the license server
   * section, then the centred Activate button.
   */
  private void layoutControls() {
    setBorder(new EmptyBorder(5, 5, 5, 5));

    FieldLayoutBuilder b = new FieldLayoutBuilder(this);

    addActivationSection(b);
    addLicenseServerSection(b);

    // add activate button
    JPanel activateButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton activateButton = new JButton(getMsg("config.activation.activate"));
    activateButton.addActionListener(new ActivateActionListener());
    activateButtonPanel.add(activateButton);
    b.addVerticalField("", activateButtonPanel);

    b.addVerticalSpring();
  }

  private void addActivationSection(FieldLayoutBuilder b) {
    JPanel activationPanel = new JPanel();
    FieldLayoutBuilder layoutBuilder = new FieldLayoutBuilder(activationPanel);
    b.addVerticalField("", activationPanel);

    TitledBorder activationPanelBorder = BorderFactory.createTitledBorder(getMsg("config.activation.border"));
    activationPanel.setBorder(activationPanelBorder);

    addFileActivationPanel(layoutBuilder);

    // add "or" label
    JLabel orLabel = new JLabel("or");
    // Only the "or" label gets the larger 18-point font, to divide the file and key options.
    orLabel.setFont(orLabel.getFont().deriveFont(18f));
    JPanel orLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    orLabelPanel.add(orLabel);
    layoutBuilder.addVerticalField("", orLabelPanel);

    addTokenActivationPanel(layoutBuilder);
  }

  private void addLicenseServerSection(FieldLayoutBuilder b) {
    JPanel licenseServerPanel = new JPanel();
    FieldLayoutBuilder layoutBuilder = new FieldLayoutBuilder(licenseServerPanel);
    b.addVerticalField("", licenseServerPanel);

    TitledBorder licenseServerPanelBorder = BorderFactory.createTitledBorder(getMsg("config.activation.license.server.border"));
    licenseServerPanel.setBorder(licenseServerPanelBorder);

    BorderLayout layout = new BorderLayout();
    layout.setHgap(5);

    JPanel licenseServerUrl = new JPanel(layout);
    licenseServerUrl.add(new JLabel(getMsg("config.activation.license.server.url")), BorderLayout.WEST);
    licenseServerUrl.add(licenseServerUrlField, BorderLayout.CENTER);
    layoutBuilder.addVerticalField("", licenseServerUrl);

    // A fresh BorderLayout is needed here because a BorderLayout keeps references to the
    // components it places, so sharing one between two panels would mix up their slots.
    layout = new BorderLayout();
    layout.setHgap(5);

    JPanel licenseServerEmail = new JPanel(layout);
    licenseServerEmail.add(new JLabel(getMsg("config.activation.license.server.email")), BorderLayout.WEST);
    licenseServerEmail.add(emailField, BorderLayout.CENTER);
    layoutBuilder.addVerticalField("", licenseServerEmail);
  }

  private void addFileActivationPanel(FieldLayoutBuilder b) {
    BorderLayout layout = new BorderLayout();
    layout.setHgap(5);
    JPanel fileActivationPanel = new JPanel(layout);

    // add label
    JLabel fileActivationLabel = new JLabel(getMsg("config.activation.license.file.location"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(fileActivationLabel);
    // The label sits on top, the Browse button on the right, and the path field in the centre
    // takes the remaining width.
    fileActivationPanel.add(labelPanel, BorderLayout.NORTH);

    // add file chooser button
    JButton licenseBrowseButton = new JButton(getMsg("general.browse"));
    licenseBrowseButton.addActionListener(new LicensePathActionListener());
    fileActivationPanel.add(licenseBrowseButton, BorderLayout.EAST);

    // add license file path
    fileActivationPanel.add(licensePathField, BorderLayout.CENTER);
    b.addVerticalField("", fileActivationPanel);
  }

  private void addTokenActivationPanel(FieldLayoutBuilder b) {
    JPanel tokenActivationPanel = new JPanel(new BorderLayout());
    // The 200x100 preferred size gives the key area a visible height, and the scroll pane handles
    // longer keys.
    tokenActivationPanel.setPreferredSize(new Dimension(200, 100));

    // add label
    JLabel tokenActivationLabel = new JLabel(getMsg("config.activation.license.key"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(tokenActivationLabel);
    tokenActivationPanel.add(labelPanel, BorderLayout.NORTH);

    // add license code field
    licenseCodeArea.setLineWrap(true);
    JScrollPane scrollPane = new JScrollPane(licenseCodeArea);
    tokenActivationPanel.add(scrollPane, BorderLayout.CENTER);
    b.addVerticalField("", tokenActivationPanel);
  }

  public void onEntry(TraversableContext context) {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    // Reinitializes the shared default configuration before its values are read into the fields.
    rebelConf.reinit(null);

    // The key area is not loaded from the configuration, so it keeps whatever text it already
    // held.
    File licenseFile = rebelConf.licenseFile().getValue();
    licenseServerUrlField.setText(rebelConf.licenseServerUrl().getValue());
    emailField.setText(rebelConf.licenseServerEmail().getValue());
    // A null license file is shown as an empty field.
    licensePathField.setText(licenseFile == null ? "" : licenseFile.getAbsolutePath());

    // The setText calls above fire document events that set dirty, so the flag must be reset
    // afterwards or simply opening and leaving the page would trigger an activation.
    dirty = false;
  }

  @Override
  public void onExit(TraversableContext context) {
    // The flag is cleared before activating so that it is already reset even if activate rethrows
    // a RuntimeException.
    if (dirty) {
      dirty = false;
      activate();
    }
  }

  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }

  /**
   * Null and whitespace-only strings both count as empty, for example "   ".
   */
  private boolean isEmpty(String str) {
    return str == null || str.trim().length() == 0;
  }

  /**
   * Removes license server url setting.
   */
  private void removeLicenseServerUrl() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseServerUrl().setValue(null);
  }

  /**
   * Removes license path setting.
   */
  private void removeLicenseFilePath() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseFile().setValue(null);
  }

  /**
   * Initiate activation.
   */
  private void activate() {
    // All four inputs are read up front. Only one source is used per call, in priority order:
    // server URL, then file path, then key.
    String path = licensePathField.getText();
    String token = licenseCodeArea.getText();
    String serverUrl = licenseServerUrlField.getText();
    String email = emailField.getText();

    try {

      JRebelLicensing licenseInfo = ConfigurationUtil.getLicenseInfo();
      // Example: URL blank, path "/tmp/a.lic", key filled in. The stored server URL is cleared,
      // the file is activated, and the key is ignored. The server branch leaves the stored file
      // setting unchanged.
      if (!isEmpty(serverUrl)) {
        // license server activation
        Either<String, Licensing.SDKLicenseInfo> serverResult = licenseInfo.activateLicenseToken(serverUrl, email);
        displayNotification(serverResult);
      } else {
        removeLicenseServerUrl();

        if (!isEmpty(path)) {
          // activate from file
          Either<String, Licensing.SDKLicenseInfo> fileResult = licenseInfo.activateLicenseFile(new File(path));
          displayNotification(fileResult);
        } else {
          removeLicenseFilePath();

          // activate from token
          if (!isEmpty(token)) {
            Either<String, Licensing.SDKLicenseInfo> tokenResult = licenseInfo.activateLicenseToken(token, null);
            displayNotification(tokenResult);
          }
        }
      }

    } catch (FileNotFoundException e) {
      Logger.error(e.getMessage(), e);

    } catch (RuntimeException e) {
      Logger.error("JRebel activation failed", e);
      throw e;

    } finally {
      overviewPanel.updateLicenseStatus();
    }
  }

  private void displayNotification(Either<String, Licensing.SDKLicenseInfo> activationResult) {
    // Right means success and carries the license info. Left carries the error text, which becomes
    // the failure balloon's body.
    if (activationResult.isRight()) {
      UiHelper.showBalloon("balloon.activation.success.header", MsgProvider.getMsg("balloon.activation.success.text"), OracleIcons
          .getIcon("info.png"));
    } else {
      UiHelper.showBalloon("balloon.activation.failed.header", activationResult.getLeft(), OracleIcons.getIcon("exception.png"));
    }
  }

  class DocumentChangeListener implements DocumentListener {

    /**
     * All three kinds of change, including programmatic setText, mark the page dirty.
     */
    public void changedUpdate(DocumentEvent e) {
      dirty = true;
    }

    public void removeUpdate(DocumentEvent e) {
      dirty = true;
    }

    public void insertUpdate(DocumentEvent e) {
      dirty = true;
    }
  }

  class ActivateActionListener implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      // Activates whether or not the page is dirty, and leaves the flag unchanged, so if fields
      // were edited, leaving the page afterwards activates a second time.
      activate();
    }
  }

  class LicensePathActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // Opens a new files-only chooser on each click, preselecting the path currently in the
      // field; an approved choice writes into the field, which marks the page dirty.
      final JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("config.activation.popup.license.file.path"));
      chooser.setSelectedFile(new File(licensePathField.getText()));

      final int result = chooser.showOpenDialog(RebelActivationPanel.this);
      if (JFileChooser.APPROVE_OPTION == result) {
        licensePathField.setText(chooser.getSelectedFile().toString());
      }
    }
  }
}
