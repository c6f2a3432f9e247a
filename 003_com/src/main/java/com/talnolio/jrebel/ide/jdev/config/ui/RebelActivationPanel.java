/*
 * Lets the user license the product from an IDE settings page in one of three ways: a license
 * server URL with an email, a license file path, or a pasted license key. The four input fields
 * share one dirty flag through a document listener. The flag is cleared in onEntry after the
 * fields are filled from the stored configuration. If the user edited a field, onExit runs
 * activate. The Activate button runs activate at any time. Every activation attempt ends by
 * refreshing the status label from the current licensing status, and a balloon reports success or
 * the returned error text.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.config.util.UiHelper;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;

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

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseInfoFormatter;

public class RebelActivationPanel extends DefaultTraversablePanel {
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();
  private static final long serialVersionUID = 1L;


  /**
   * The four inputs are read only in activate, which uses the first non-blank source in the order
   * server URL, file path, key.
   */
  private final JTextField licensePathField = new JTextField(44);
  private final JTextArea licenseCodeArea = new JTextArea();
  private final WatermarkTextField licenseServerUrlField = new WatermarkTextField();
  private final WatermarkTextField emailField = new WatermarkTextField();

  private final JLabel activationStatus = new JLabel();

  /**
   * Set by any edit to the four input fields, including setText calls made by this class. Cleared
   * in onEntry and just before the activation in onExit.
   */
  private boolean dirty;

  public RebelActivationPanel() {
    licenseServerUrlField.setHint(" Team URL (required)");
    emailField.setHint(" Email address (required)");
    // Each document gets its own listener instance, but all of them write the same dirty flag of
    // this panel.
    licensePathField.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseCodeArea.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseServerUrlField.getDocument().addDocumentListener(new DocumentChangeListener());
    emailField.getDocument().addDocumentListener(new DocumentChangeListener());
    layoutControls();
  }

  private void layoutControls() {
    setBorder(new EmptyBorder(5, 5, 5, 5));
    FieldLayoutBuilder b = new FieldLayoutBuilder(this);

    addActivationStatusLabel(b);
    addActivationSection(b);
    addLicenseServerSection(b);

    JPanel activateButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton activateButton = new JButton(getMsg("config.activation.activate"));
    activateButton.addActionListener(new ActivateActionListener());
    activateButtonPanel.add(activateButton);
    // The button calls activate directly and does not touch the dirty flag.
    b.addVerticalField("", activateButtonPanel);

    b.addVerticalSpring();
  }

  private void addActivationStatusLabel(FieldLayoutBuilder b) {
    b.addVerticalField("", activationStatus);
  }

  private void addActivationSection(FieldLayoutBuilder b) {
    // Activation panel
    JPanel activationPanel = new JPanel();
    FieldLayoutBuilder layoutBuilder = new FieldLayoutBuilder(activationPanel);
    b.addVerticalField("", activationPanel);
    TitledBorder activationPanelBorder = BorderFactory.createTitledBorder(getMsg("config.activation.border"));
    activationPanel.setBorder(activationPanelBorder);

    // Activation via file panel
    addFileActivationPanel(layoutBuilder);

    // 'OR' label
    JLabel orLabel = new JLabel("or");
    orLabel.setFont(orLabel.getFont().deriveFont(18f));
    FlowLayout orPanelLayout = new FlowLayout(FlowLayout.CENTER);
    orPanelLayout.setVgap(2);
    JPanel orLabelPanel = new JPanel(orPanelLayout);
    orLabelPanel.add(orLabel);
    layoutBuilder.addVerticalField("", orLabelPanel);

    // Activation via token panel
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

    JLabel fileActivationLabel = new JLabel(getMsg("config.activation.license.file.location"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(fileActivationLabel);
    fileActivationPanel.add(labelPanel, BorderLayout.NORTH);
    JButton licenseBrowseButton = new JButton(getMsg("general.browse"));
    licenseBrowseButton.addActionListener(new LicensePathActionListener());
    fileActivationPanel.add(licenseBrowseButton, BorderLayout.EAST);
    fileActivationPanel.add(licensePathField, BorderLayout.CENTER);

    b.addVerticalField("", fileActivationPanel);
  }

  private void addTokenActivationPanel(FieldLayoutBuilder b) {
    JPanel tokenActivationPanel = new JPanel(new BorderLayout());
    // The preferred size gives the key text area a visible height inside the vertical field
    // layout; without it the scroll pane could collapse to a single line.
    tokenActivationPanel.setPreferredSize(new Dimension(200, 100));

    JLabel tokenActivationLabel = new JLabel(getMsg("config.activation.license.key"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(tokenActivationLabel);
    tokenActivationPanel.add(labelPanel, BorderLayout.NORTH);

    // Wrapping lets a long license key break across lines instead of forcing horizontal scrolling.
    licenseCodeArea.setLineWrap(true);

    JScrollPane scrollPane = new JScrollPane(licenseCodeArea);
    tokenActivationPanel.add(scrollPane, BorderLayout.CENTER);

    b.addVerticalField("", tokenActivationPanel);
  }

  @Override
  public void onEntry(TraversableContext context) {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    // Reloads the configuration so the fields show what is stored now, not values cached by an
    // earlier visit.
    rebelConf.reinit();
    updateLicenseStatus();
    File licenseFile = rebelConf.licenseFile().getValue();
    licenseServerUrlField.setText(rebelConf.licenseServerUrl().getValue());
    emailField.setText(rebelConf.licenseServerEmail().getValue());
    licensePathField.setText(licenseFile == null ? "" : licenseFile.getAbsolutePath());
    // The setText calls above fire the document listeners and set dirty. Resetting it afterwards
    // means that only opening and leaving the page does not trigger an activation.
    dirty = false;
  }

  @Override
  public void onExit(TraversableContext context) {
    // activation
    if (dirty) {
      // The flag is cleared before activate runs, so if activate throws, the next exit does not
      // retry the same unchanged input.
      dirty = false;
      activate();
    }
  }

  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }

  private boolean isEmpty(String str) {
    // Null and whitespace-only strings count as empty, so a field holding "   " is treated as
    // blank.
    return str == null || str.trim().length() == 0;
  }

  private void removeLicenseServerUrl() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseServerUrl().setValue(null);
  }

  private void removeLicenseFilePath() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseFile().setValue(null);
  }

  /**
   * Only one source is used per call. Example: URL blank, path "/opt/lic", key "abc" activates
   * from the file and ignores the key. Each blank higher-priority source also clears its stored
   * setting.
   */
  private void activate() {
    String path = licensePathField.getText();
    String token = licenseCodeArea.getText();
    String serverUrl = licenseServerUrlField.getText();
    String email = emailField.getText();

    try {
      JRebelLicensing licenseInfo = ConfigurationUtil.getLicensing();
      if (!isEmpty(serverUrl)) {
        // The early return still passes through the finally block, so the status label is
        // refreshed even when nothing is activated.
        if (email.isEmpty()) {
          displayWarnNotification("Email address required");
          return; // Email required
        }
        LicensingStatus activationResult = licenseInfo.activateLicenseToken(serverUrl, email);
        displayNotification(activationResult);
      } else {
        // A blank URL field removes any stored server URL before the file or key is tried.
        removeLicenseServerUrl();
        if (!isEmpty(path)) {
          LicensingStatus activationResult = licenseInfo.activateLicenseFile(new File(path));
          displayNotification(activationResult);
        } else {
          // A blank path removes the stored license file. If the key is blank too, the call only
          // clears both settings and shows no balloon.
          removeLicenseFilePath();

          if (!isEmpty(token)) {
            LicensingStatus activationResult = licenseInfo.activateLicenseToken(token, null);
            displayNotification(activationResult);
          }
        }
      }
    } catch (RuntimeException e) {
      consoleLog.error("JRebel activation failed", e);
      consoleLog.openConsole();
      // The exception is logged and the console opened, then the exception is rethrown to the
      // caller; the finally block still refreshes the status label first.
      throw e;
    } finally {
      updateLicenseStatus();
    }
  }

  private void displayWarnNotification(String text) {
    UiHelper.showBalloon("balloon.activation.failed.header", text, OracleIcons.getIcon("warning.png"));
  }

  private void displayNotification(LicensingStatus activationResult) {
    if (activationResult.isValid()) {
      UiHelper.showBalloon("balloon.activation.success.header", MsgProvider.getMsg("balloon.activation.success.text"), OracleIcons.getIcon("info.png"));
    } else {
      // For an invalid result the balloon text comes from the status error message, not from a
      // message key.
      UiHelper.showBalloon("balloon.activation.failed.header", activationResult.errorMessage.getText(), OracleIcons.getIcon("exception.png"));
    }
  }

  private void updateLicenseStatus() {
    activationStatus.setText(getLicenseStatus());
  }

  /**
   * Builds the label text from the live licensing status. For a valid license the text combines
   * type, validity, licensee and optional extra info; for an invalid one it holds the error text.
   */
  private String getLicenseStatus() {
    try {
      JRebelLicensing licenseInfo = ConfigurationUtil.getLicensing();
      LicensingStatus licenseStatus = licenseInfo.getLicensingStatus();

      if (licenseStatus.isValid()) {
        Licensing.SDKLicenseInfo license = licenseStatus.license;
        String licenseeName = license.getLicenseeName();
        String licenseType = LicenseInfoFormatter.translateLicenseType(license.getLicenseType());
        String additionalInfo = license.getAdditionalInfo() == null ? "" : license.getAdditionalInfo();
        Calendar validUntil = license.getValidUntil();
        
        String validUntilStr = MsgProvider.getMsg("config.overview.license.valid");
        // An expiry date is shown only for an offline lease or a license not obtained from a
        // server. Example: a server license that is not an offline lease keeps the plain "valid"
        // text even when validUntil is set.
        if (validUntil != null && (license.isOfflineLease() || ! licenseStatus.hasServerLicense())) {
          String dateStr;
          if (license.isOfflineLease()) {
            dateStr = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validUntil.getTime());
          } else {
            dateStr = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validUntil.getTime());
          }
          validUntilStr = MsgProvider.getMsg("config.overview.license.valid.until", dateStr);
        }

        return MsgProvider.getMsg("config.overview.license.info", licenseType, validUntilStr, licenseeName, additionalInfo);
      }
      return MsgProvider.getMsg("config.overview.license.error", licenseStatus.errorMessage.getText());
    } catch (Exception e) {
      consoleLog.error("Could not retrieve license status", e);
      consoleLog.openConsole();
      // Any failure while reading the status leaves the label blank and is reported only in the
      // console.
      return "";
    }
  }

  /**
   * Insert, remove and attribute changes all count as edits. No check compares the new text with
   * the old, so retyping the same value still marks the page dirty.
   */
  class DocumentChangeListener implements DocumentListener {
    @Override
    public void changedUpdate(DocumentEvent e) {
      dirty = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      dirty = true;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      dirty = true;
    }
  }

  class ActivateActionListener implements java.awt.event.ActionListener {
    @Override
    public void actionPerformed(ActionEvent evt) {
      activate();
    }
  }

  class LicensePathActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("config.activation.popup.license.file.path"));
      // Preselects whatever the path field holds, so the dialog opens near the current license
      // file; an empty field gives a File with an empty path.
      chooser.setSelectedFile(new File(licensePathField.getText()));

      if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(RebelActivationPanel.this)) {
        String absolutePath = chooser.getSelectedFile().toString();
        // Only an approved choice changes the field. The setText marks the page dirty, so the
        // chosen file is activated when the page is left.
        licensePathField.setText(absolutePath);
      }
    }
  }
}
