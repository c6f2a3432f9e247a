/*
 * Builds a Swing form where the user pastes an authentication token and presses Activate to have
 * it checked by a remote service, reached at the host and port taken from the wizard
 * configuration. On submit, the token text goes to the HTTP service. The returned envelope is
 * checked first for null, then for its signature, then for its status, and only a signed success
 * is saved locally. After saving, the preferences utility resets subscription token data and a
 * valid file-based license is renamed to a .backup file. Two hidden labels report the outcomes:
 * one for activation and one for the file rename. Every submit ends by asking the wizard state to
 * renew the license status.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels.lictypes;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;
import com.talnolio.myjrebel.client.HttpService;
import com.talnolio.myjrebel.client.VerifyAuthenticationTokenEnvelop;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.prefs.BackingStoreException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyJRebelPanel extends JPanel implements LicensingPanel {

  private static final Log log = LogFactory.getLog(MyJRebelPanel.class);

  private static final long serialVersionUID = 1L;

  private final NavigationContext navigationContext;

  private final WizardState wizardState;

  private LicensingMasterPanel licensingMasterPanel;

  private WizardConfig wizardConfig;

  // dynamic vars
  private JEditorPane authenticationTokenField;

  private JLabel feedbackLabel;

  private JLabel feedbackLabelFileHiding;

  /**
   * Sub-panel contains authenticationToken related components.
   */
  private JPanel authenticationTokenPanel;

  private HttpService httpService;

  /**
   * The host and port are read once here, so the service keeps this address for the panel's
   * lifetime; wconfig is dereferenced at once and must not be null.
   */
  public MyJRebelPanel(WizardState wstate, LicensingMasterPanel masterPanel, NavigationContext navigationContext, WizardConfig wconfig) {
    super();
    this.navigationContext = navigationContext;
    this.wizardState = wstate;
    this.licensingMasterPanel = masterPanel;
    this.wizardConfig = wconfig;
    String host = wizardConfig.getHostname();
    int port = wizardConfig.getPort();
    httpService = new HttpService(host, port);
    initGUI();
  }

  private void initGUI() {
    // Even rows 2 to 10 hold the instructions, the token panel, the button and the two feedback
    // labels in that order; odd rows are fixed gaps.
    FormLayout thisLayout = new FormLayout("pref, 2dlu, pref, fill:pref:grow",
        "2dlu, pref, 2dlu, pref, 2dlu, pref, 8dlu, pref, 2dlu, pref, 5dlu");
    this.setLayout(thisLayout);

    JEditorPane licenseInfo = getInstructionsLabel();
    this.add(licenseInfo, new CellConstraints("1, 2, 4, 1, default, default"));

    authenticationTokenPanel = this.initializeAuthenticationTokenPanel();
    this.add(authenticationTokenPanel, new CellConstraints("1, 4, 4, 1, default, default"));

    // The button spans only column 1, while the other components span all four columns, so it
    // keeps its preferred width instead of stretching.
    this.add(getSubmitButton(), "1, 6, 1, 1, default, default");

    feedbackLabel = new JLabel();
    this.add(feedbackLabel, new CellConstraints("1, 8, 4, 1, default, default"));
    // Both feedback labels start hidden and are shown only by showFeedback or
    // showFeedbackFileRenaming.
    feedbackLabel.setVisible(false);

    feedbackLabelFileHiding = new JLabel();
    this.add(feedbackLabelFileHiding, new CellConstraints("1, 10, 4, 1, default, default"));
    feedbackLabelFileHiding.setVisible(false);

  }

  private JEditorPane getInstructionsLabel() {
    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    licenseInfo.addMouseListener(new PopupListener());
    // Link clicks in the instructions are passed to the shared hyperlink handler.
    licenseInfo.addHyperlinkListener(new HyperlinkListener() {

      public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkHandler.getInstance().hyperlinkUpdate(e);
      }
    });

    licenseInfo
        .setText("<html>Go to <a href=\"https://my.jrebel.com/\">my.jrebel.com</a> and subscribe. Copy-paste  your authentication code from server to the textarea below and click \"Activate\". </html>");
    return licenseInfo;
  }

  private JButton getSubmitButton() {
    JButton submitButton = new JButton();
    submitButton.setText("Activate");
    submitButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        handleFormSubmit(e);

      }

    });
    return submitButton;
  }

  private JPanel initializeAuthenticationTokenPanel() {
    JPanel authPanel = new JPanel();
    // A single growing column; row 4 uses fill:pref:grow, so the token area takes any extra
    // height.
    FormLayout licenseComponentsPanelLayout = new FormLayout("fill:pref:grow", "5dlu, pref, 5dlu, fill:pref:grow, 5dlu");
    authPanel.setLayout(licenseComponentsPanelLayout);

    JLabel authenticationTokenLabel = new JLabel();
    authenticationTokenLabel.setText("Authentication token from myJRebel:");
    authPanel.add(authenticationTokenLabel, new CellConstraints("1, 2, 1, 1, default, default"));

    authenticationTokenField = new JEditorPane();
    authenticationTokenField.setContentType("text/plain; charset=UTF-8");
    authenticationTokenField.setEditable(true);

    // A 400x100 pixel preferred size in a monospaced font gives a multi-line area for a pasted
    // token.
    authenticationTokenField.setPreferredSize(new java.awt.Dimension(400, 100));
    authenticationTokenField.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 11));

    authPanel.add(authenticationTokenField, new CellConstraints("1, 4, 1, 1, default, default"));

    return authPanel;
  }

  protected void handleFormSubmit(ActionEvent e) {
    // The text is sent exactly as typed, with no trimming.
    String authenticationTokenBase64 = this.authenticationTokenField.getText();
    VerifyAuthenticationTokenEnvelop response = httpService.verifyAuthenticationToken(authenticationTokenBase64);

    // A null response is reported as a connection failure.
    if (response == null) {
      showFeedback(this.redFont("Failed to connect to myJRebel server!"));
    } else if (response.validateSignature()) {
      if (response.isStatusSuccess()) {
        try {
          // The token is saved before afterAuthenticationTokenReceived runs. If either step throws
          // BackingStoreException, the success message is skipped and the error text is shown
          // without red formatting.
          response.saveAuthenticationToken();
          this.afterAuthenticationTokenReceived();

          String productName = response.getProductDescription();
          // With no product description the message is just the success sentence; with one, a
          // subscription sentence is appended.
          String productSentence = "";
          if (productName != null) {
            productSentence = " You are subscribed to " + productName + ".";
          }
          showFeedback(this.greenFont("JRebel activated successfully." + productSentence));

        } catch (BackingStoreException e1) {
          log.error(e1);
          showFeedback("Authentication token could not be saved to local java preferences!");
        }
      } else {
        showFeedback(this.redFont("Unable to activate. Please check whether the authentication token is exactly the same as on the activation page."));
      }
    } else {
      showFeedback(this.redFont("Response received, but server signature invalid! Something was hacked?"));
    }
    // This runs on every path, failure included, and only after renameExistingLicenseFile has read
    // the earlier status.
    wizardState.renewLicenseStatus();
  }

  /**
   * Renames an existing valid license file to a .backup file so that myJRebel subscription licensing can take effect.
   */
  protected void renameExistingLicenseFile() {
    // The status is the one held before this submit's renewal. It must report a valid, file-based
    // license, and the file must exist; otherwise nothing happens and no message is shown.
    LicenseStatus status = wizardState.getLicenseStatus();

    if (status.isLicenseValid() && status.isLicenseFileLicensing()) {
      String path = status.getLicenseFilePath();
      log.info("This file looks to be on the way for subscription token licensing: " + path);
      File licenseFile = new File(path);
      if (licenseFile.exists()) {
        // For example, /opt/a.lic is renamed to /opt/a.lic.backup in the same directory.
        String backupFilePath = path + ".backup";
        File backupFile = new File(backupFilePath);
        // renameTo reports failure by returning false rather than throwing, so the false branch
        // asks the user to hide the file by hand.
        boolean succeeded = licenseFile.renameTo(backupFile);
        if (succeeded) {
          showFeedbackFileRenaming("<html>Your existing license file at "+path+" was renamed to "+backupFilePath+" in order to enable myJRebel subscription token licensing take effect.</html>");
        } else {
          showFeedbackFileRenaming("<html><font color='red'><b>In order for the myJRebel subscription-based licensing to take effect, your existing license file at " + path + " needs to be hidden from JRebel agent. I tried renaming "
              + "it but somehow failed.. could you please do it manually?</b></font></html>");
        }
      }
    }

  }

  /**
   * Text starting with <html> is rendered as HTML by the label; each message is also logged.
   */
  private void showFeedback(String feedbackText) {
    log.info("Showing feedback to user: " + feedbackText);
    feedbackLabel.setText(feedbackText);
    feedbackLabel.setVisible(true);
  }
  
  private void showFeedbackFileRenaming(String feedbackText) {
    feedbackLabelFileHiding.setText(feedbackText);
    feedbackLabelFileHiding.setVisible(true);
  }

  /**
   * Reset happens before the rename; a BackingStoreException stops the rename and propagates to
   * handleFormSubmit's catch.
   */
  private void afterAuthenticationTokenReceived() throws BackingStoreException {
    PersistentPreferencesUtil.resetSubscriptionTokenData();
    this.renameExistingLicenseFile();

  }

  /**
   * Wraps the message in bold red HTML so the label renders it formatted.
   */
  private static String redFont(String message) {
    return "<html><b><font color='red'>" + message + "</font></b></html>";
  }

  private static String greenFont(String message) {
    return "<html><font color='green'>" + message + "</font></html>";
  }

  /**
   * Clears and hides both feedback labels, leaving the token field text as it is.
   */
  public void resetPanelState() {
    feedbackLabel.setText("");
    feedbackLabel.setVisible(false);
    
    feedbackLabelFileHiding.setText("");
    feedbackLabelFileHiding.setVisible(false);
  }
  
  /**
   * Opens the URI in the desktop browser only when the Desktop API is supported; otherwise nothing
   * happens.
   */
  private static void open(URI uri) {
    if (Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().browse(uri);
      } catch (IOException e) {
      }
    }
  }

}
