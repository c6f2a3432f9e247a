/*
 * Swing panel in the activation dialog that shows the result of a license check: a header and
 * message chosen from the LicensingStatus, and footer buttons set through the shared button
 * manager. The constructor builds the labels, then fills them from the status and the tracker's
 * trial flag. updateButtons picks buttons from the same status, but it decides the trial case from
 * the tracker's flag rather than from the status. Handlers open purchase or trial-extension web
 * pages, switch to license entry through the supplied listener, or close through the dialog
 * controller.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = 1L;
  
  /**
   * Captures the address between single quotes; the greedy group ends at the last match of the
   * closing phrase.
   */
  private final static Pattern emailAlreadyUsedPattern = Pattern.compile("Email address '(.*)' has already been used");

  /**
   * Green used for every activated header; initComponents sets the same RGB value directly.
   */
  private final static Color JREBEL_ACTIVATED_HEADER_COLOR = new Color(143, 185, 30);

  private final JRebelActivationDialog.Controller dialogController;

  private final LicensingStatus licensingStatus;

  private final ActionListener enterALicenseButtonClicked;

  private final LicenseChangeTracker licenseChangeTracker;

  protected JLabel labelHeader;

  protected JLabel labelMessage;


  public JRebelLicenseConfirmationPanel(@NotNull JRebelActivationDialog.Controller dialogController,
                                        @NotNull LicensingStatus licensingStatus,
                                        @NotNull ActivationPanelButtonManager buttonManager,
                                        @NotNull LicenseChangeTracker licenseChangeTracker,
                                        @NotNull ActionListener enterALicenseButtonClicked) {
    super(buttonManager);
    this.dialogController = dialogController;
    setName(getClass().getSimpleName());
    // Must run before updatePanelContent, which writes to the labels created here; initComponents
    // reads none of the fields assigned after it.
    initComponents();
    this.licensingStatus = licensingStatus;
    this.licenseChangeTracker = licenseChangeTracker;
    this.enterALicenseButtonClicked = enterALicenseButtonClicked;
    updatePanelContent(licensingStatus, licenseChangeTracker.isTrialActivated());
  }

  /**
   * Checks run in order, so a status that is neither valid nor expired falls through to the
   * default branch, which shows it as an error.
   */
  private void updatePanelContent(@NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
    if (licensingStatus.isValid() && licensingStatus.isEvaluation()) { // valid trial
      setValidTrialPanelContent(licensingStatus, isTrialActivated);
    } else if(licensingStatus.isValid() && !licensingStatus.isEvaluation()) { // valid paid license
      setValidPaidLicensePanelContent(licensingStatus);
    } else if(licensingStatus.isExpired() && licensingStatus.isEvaluation()) { // expired trial
      setExpiredLicensePanelContent("JRebel Trial has ended", Messages.getTrialExpiredMessage(licensingStatus));
    } else if(licensingStatus.isExpired() && !licensingStatus.isEvaluation()) { // expired paid license
      setExpiredLicensePanelContent("JRebel has expired", Messages.getLicenseExpiredMessage(licensingStatus));
    } else { // all remaining cases
      setDefaultPanelContent(licensingStatus);
    }
  }

  /**
   * The header reads "JRebel Trial has ended" in this branch whatever the license type.
   */
  private void setDefaultPanelContent(@NotNull LicensingStatus licensingStatus) {
    labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
    labelHeader.setText("JRebel Trial has ended");

    // check for email already used message
    Matcher m = emailAlreadyUsedPattern.matcher(licensingStatus.errorMessage.getText());
    // Both tests are needed: the raw text must contain "status":-4 and the sentence must match, or
    // the generic error path is taken.
    if (licensingStatus.errorMessage.getText().contains("\"status\":-4") && m.find()) { // email is already used
      // The error color is set only here; the else branch keeps the label's current foreground.
      labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
      labelMessage.setText(Messages.wrapHtml(Messages.getEmailAlreadyUsedMessage(m.group(1)), false));
    } else {
      // A blank error message is replaced by "Error reading license", so the label is never left
      // empty.
      labelMessage.setText(Messages.wrapHtml(
        !licensingStatus.errorMessage.isBlank() ? licensingStatus.errorMessage.getText() : "Error reading license",
        false)
      );
    }
  }

  private void setExpiredLicensePanelContent(String lblConfirmationYourTrialExpired, String trialExpiredMessage) {
    labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
    labelHeader.setText(lblConfirmationYourTrialExpired);
    labelMessage.setText(Messages.wrapHtml(trialExpiredMessage, false));
  }

  private void setValidPaidLicensePanelContent(@NotNull LicensingStatus licensingStatus) {
    labelHeader.setForeground(JREBEL_ACTIVATED_HEADER_COLOR);
    labelHeader.setText("JRebel activated");
    labelMessage.setText(Messages.wrapHtml(Messages.getLicenseActivatedMessage(licensingStatus), false));
  }

  private void setValidTrialPanelContent(@NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
    labelHeader.setForeground(JREBEL_ACTIVATED_HEADER_COLOR);
    labelHeader.setText("JRebel activated");
    if (isTrialActivated) {
      labelMessage.setText(Messages.wrapHtml(Messages.getTrialActivatedMessage(licensingStatus), false));
    } else {
      // Unlike the other messages, this one is wrapped with true and adds a bold question about
      // changing the license.
      labelMessage.setText(Messages.wrapHtml(Messages.getTrialActiveMessage(licensingStatus) + "\n\n<b>" + "Do you want to change your license?" + "</b>", true));
    }
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  protected void updateButtons() {
    // Reset comes first so no handler or label from an earlier configuration remains on a button.
    buttonManager.reset();

    // Order matters: a valid paid license wins, then the tracker's trial flag, then an expired
    // trial, then everything else.
    if (isValidPaidLicense()) { // valid paid license is activated
      dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker); // close button
    } else if (isValidTrial()) { // trial activated
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.BUY_A_LICENSE, e -> openWebPageBuyALicense());
      dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker); // close button
    } else if (isExpiredTrial()) { // expired trial
      // An expired trial offers extending the trial or entering a license, and this branch
      // configures no close button after the reset.
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.EXTEND_MY_TRIAL, e -> WebLink.browse(WebLink.getJrebelExtendTrialLink(licensingStatus)));
      buttonManager.secondaryButton.configure(ActivationPanelButton.Content.ENTER_A_LICENSE, enterALicenseButtonClicked);
    } else { // anything else
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.BUY_A_LICENSE, e -> openWebPageBuyALicense());
      // The fallback close button calls onCloseClick directly instead of using the valid-license
      // close configuration.
      buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> dialogController.onCloseClick()); // close button
    }
  }

  private boolean isValidPaidLicense() {
    return licensingStatus.isValid() && !licensingStatus.isEvaluation();
  }

  private boolean isValidTrial() {
    return licenseChangeTracker.isTrialActivated();
  }

  private boolean isExpiredTrial() {
    return licensingStatus.isExpired() && licensingStatus.isEvaluation();
  }

  private void openWebPageBuyALicense() {
      WebLink.browse(WebLink.getJrebelBuyALicenseLink(licensingStatus));
  }

  @Override
  public void setFormEnabled(boolean state) {
    buttonManager.primaryButton.setEnabled(state);
    buttonManager.secondaryButton.setEnabled(state);
    // The close button stays enabled whatever the state, so the dialog can still be left while the
    // form is disabled.
    buttonManager.closeButton.setEnabled(true);
  }

  /**
   * Labels get placeholder text that updatePanelContent replaces; the layout puts the header above
   * the message with a 27px left gap, 21px top gap and 18px between them, and the message
   * stretches to fill.
   */
  @SuppressWarnings("unchecked")
    private void initComponents() {

        labelHeader = new JLabel();
        labelMessage = new JLabel();

        setMaximumSize(new java.awt.Dimension(556, 339));

        // Keeps the label's current style, adds bold and makes the font 20 points larger.
        labelHeader.setFont(labelHeader.getFont().deriveFont(labelHeader.getFont().getStyle() | Font.BOLD,
                labelHeader.getFont().getSize() + 20));
        labelHeader.setForeground(new java.awt.Color(143, 185, 30));
        labelHeader.setHorizontalAlignment(SwingConstants.LEFT);
        labelHeader.setText("JRebel Activated");
        labelHeader.setName("jrebel.activation.jrebel.activated");

        labelMessage.setText("<html><body>Your JRebel Trial ends at <br>We have sent you a confirmation at </body></html>");
        labelMessage.setVerticalAlignment(SwingConstants.TOP);
        labelMessage.setMaximumSize(new java.awt.Dimension(445, 220));
        labelMessage.setMinimumSize(new java.awt.Dimension(445, 220));
        labelMessage.setName("jrebel.activation.jrebe.activated.text");
        labelMessage.setPreferredSize(new java.awt.Dimension(445, 220));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addGap(27, 27, 27)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelHeader)
                                .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // The message row prefers 256px of height but may grow up to Short.MAX_VALUE.
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup().addGap(21, 21, 21).addComponent(labelHeader)
                                .addGap(18, 18, 18)
                                .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE).addContainerGap()));
    }
  
}
