/*
 * Shows the outcome of a licence check in the activation dialog: a header and an HTML message
 * picked from the LicensingStatus, plus the dialog buttons that suit that outcome. The constructor
 * builds the two labels and then fills them once, so the status and the tracker's trial flag as
 * they stand at construction fix the text. updateButtons later reads the same status and tracker
 * to configure the shared button manager. Valid and expired states are split by whether the status
 * is an evaluation, and a status that is neither valid nor expired gets an error message taken
 * from the status itself.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Group 1 captures whatever sits between the single quotes, so an error text reading Email
     * address 'x' has already been used yields x.
     */
    private static final Pattern EMAIL_ALREADY_USED_PATTERN = Pattern.compile("Email address '(.*)' has already been used");
    private static final Color JREBEL_ACTIVATED_HEADER_COLOR = new Color(143, 185, 30);

    private final JRebelActivationDialog.Controller dialogController;
    private final LicensingStatus licensingStatus;
    /**
     * Handed to the secondary button only in the expired-trial case, so the caller decides what
     * entering a licence does.
     */
    private final ActionListener enterALicenseButtonClicked;
    /**
     * Its trial flag chooses between the new-trial and the already-active wording, and it alone
     * decides the trial branch of updateButtons.
     */
    private final LicenseChangeTracker licenseChangeTracker;

    protected JLabel labelHeader;
    protected JLabel labelMessage;

    /**
     * Creates new form JRebelLicenseConfirmationPanel.
     */
    public JRebelLicenseConfirmationPanel(final @NotNull JRebelActivationDialog.Controller dialogController,
                                          final @NotNull LicensingStatus licensingStatus,
                                          final @NotNull ActivationPanelButtonManager buttonManager,
                                          final @NotNull LicenseChangeTracker licenseChangeTracker,
                                          final @NotNull ActionListener enterALicenseButtonClicked) {
        super(buttonManager);

        this.dialogController = dialogController;
        setName(this.getClass().getSimpleName());
        // Must run before updatePanelContent, which writes to labelHeader and labelMessage, and
        // those stay null until initComponents creates them.
        initComponents();

        this.licensingStatus = licensingStatus;
        this.licenseChangeTracker = licenseChangeTracker;
        this.enterALicenseButtonClicked = enterALicenseButtonClicked;

        // The labels are filled only here; nothing else in this class calls updatePanelContent, so
        // a later change to the status or the tracker does not rewrite them.
        updatePanelContent(licensingStatus, licenseChangeTracker.isTrialActivated());
    }

    /**
     * The checks run in order, so valid wins over expired if both flags are set; a status with
     * neither flag falls through to setDefaultPanelContent.
     */
    private void updatePanelContent(final @NotNull LicensingStatus licensingStatus, boolean isTrialActivated) {
        if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
            // valid trial
            setValidTrialPanelContent(licensingStatus, isTrialActivated);
        } else if (licensingStatus.isValid() && !licensingStatus.isEvaluation()) {
            // valid paid license
            setValidPaidLicensePanelContent(licensingStatus);
        } else if (licensingStatus.isExpired() && licensingStatus.isEvaluation()) {
            // expired trial
            setExpiredLicensePanelContent("JRebel Trial has ended", Messages.getTrialExpiredMessage(licensingStatus));
        } else if (licensingStatus.isExpired() && !licensingStatus.isEvaluation()) {
            // expired license
            setExpiredLicensePanelContent("JRebel has expired", Messages.getLicenseExpiredMessage(licensingStatus));
        } else {
            // some unrecognized error to display
            setDefaultPanelContent(licensingStatus);
        }
    }

    private void setDefaultPanelContent(final @NotNull LicensingStatus licensingStatus) {
        labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
        labelHeader.setText("JRebel Trial has ended");

        // The matcher is built before the check, but && short-circuits, so find() runs only when
        // the text also contains the "status":-4 marker, and group(1) is read only after find()
        // succeeds.
        final Matcher m = EMAIL_ALREADY_USED_PATTERN.matcher(licensingStatus.errorMessage.getText());
        if (licensingStatus.errorMessage.getText().contains("\"status\":-4") && m.find()) {
            labelMessage.setText(Messages.wrapHtml(Messages.getEmailAlreadyUsedMessage(m.group(1)), false));
        } else {
            // A blank error message falls back to a fixed string, so the label is never left
            // empty.
            labelMessage.setText(Messages.wrapHtml(!licensingStatus.errorMessage.isBlank() ? licensingStatus.errorMessage.getText()
                    : "Error reading license", false));
        }
    }

    /**
     * Shared by the expired-trial and expired-paid cases, which differ only in the header and
     * message the caller passes in.
     */
    private void setExpiredLicensePanelContent(final String lblConfirmationYourTrialExpired,
                                               final String trialExpiredMessage) {
        labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
        labelHeader.setText(lblConfirmationYourTrialExpired);
        labelMessage.setText(Messages.wrapHtml(trialExpiredMessage, false));
    }

    private void setValidPaidLicensePanelContent(final @NotNull LicensingStatus licensingStatus) {
        labelHeader.setForeground(JREBEL_ACTIVATED_HEADER_COLOR);
        labelHeader.setText("JRebel activated");
        labelMessage.setText(Messages.wrapHtml(Messages.getLicenseActivatedMessage(licensingStatus), false));
    }

    /**
     * A valid trial uses the activated colour and header, and the tracker flag picks the message
     * body.
     */
    private void setValidTrialPanelContent(final @NotNull LicensingStatus licensingStatus,
                                           final boolean isTrialActivated) {
        labelHeader.setForeground(JREBEL_ACTIVATED_HEADER_COLOR);
        labelHeader.setText("JRebel activated");

        // True means the trial was just activated. Otherwise a trial was already running, so a
        // bold prompt about changing the licence is appended, and this is the only wrapHtml call
        // here whose second argument is true.
        if (isTrialActivated) {
            // new trial activation
            labelMessage.setText(Messages.wrapHtml(Messages.getTrialActivatedMessage(licensingStatus), false));
        } else {
            // trial already active
            labelMessage.setText(Messages.wrapHtml(Messages.getTrialActiveMessage(licensingStatus) +
                    "\n\n<b>" + "Do you want to change your license?" + "</b>", true));
        }
    }

    /**
     * Exposes labelMessage to AbstractActivationPanel as the label it uses for messages.
     */
    @Override
    protected JLabel getMessageLabel() {
        return labelMessage;
    }

    @Override
    protected void updateButtons() {
        // Resets the manager before configuring, so each branch starts from the reset state rather
        // than from whatever the last call set.
        buttonManager.reset();

        // Valid paid licences get only the controller-configured close button. The trial branch
        // tests the tracker flag rather than the status, so a trial that was already active when
        // the dialog opened falls through to the later branches.
        if (isValidPaidLicense()) {
            dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker);
        } else if (isValidTrial()) {
            buttonManager.primaryButton.configure(
                    ActivationPanelButton.Content.BUY_A_LICENSE,
                    event -> openWebPageBuyALicense()
            );
            dialogController.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker);
        } else if (isExpiredTrial()) {
            buttonManager.primaryButton.configure(
                    ActivationPanelButton.Content.EXTEND_MY_TRIAL,
                    event -> WebLink.browse(WebLink.getJrebelExtendTrialLink(licensingStatus))
            );
            buttonManager.secondaryButton.configure(
                    ActivationPanelButton.Content.ENTER_A_LICENSE,
                    enterALicenseButtonClicked
            );
        } else {
            buttonManager.primaryButton.configure(
                    ActivationPanelButton.Content.BUY_A_LICENSE,
                    event -> openWebPageBuyALicense()
            );
            buttonManager.closeButton.configure(
                    ActivationPanelButton.Content.CLOSE,
                    event -> dialogController.onCloseClick()
            );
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

    /**
     * The close button is enabled whatever state is passed, so the dialog can still be closed
     * while the form is disabled.
     */
    @Override
    public void setFormEnabled(final boolean state) {
        buttonManager.primaryButton.setEnabled(state);
        buttonManager.secondaryButton.setEnabled(state);
        buttonManager.closeButton.setEnabled(true);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Designer-built layout; the header colour and text and the placeholder message set here
        // are overwritten by updatePanelContent right after this returns in the constructor.
        labelHeader = new javax.swing.JLabel();
        labelMessage = new javax.swing.JLabel();

        setMaximumSize(new java.awt.Dimension(556, 339));

        // Derives a bold font 20 points larger than the label's default and keeps any existing
        // style bits by OR-ing BOLD into them.
        labelHeader.setFont(labelHeader.getFont().deriveFont(labelHeader.getFont().getStyle() | java.awt.Font.BOLD, labelHeader.getFont().getSize() + 20));
        labelHeader.setForeground(new java.awt.Color(143, 185, 30));
        labelHeader.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelHeader.setText("JRebel Activated");
        labelHeader.setName("jrebel.activation.jrebel.activated");

        labelMessage.setText("<html><body>Your JRebel Trial ends at <br>We have sent you a confirmation at </body></html>");
        labelMessage.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        // Minimum, maximum and preferred are all 445x220, so the message area keeps a fixed size
        // and long text wraps inside it.
        labelMessage.setMaximumSize(new java.awt.Dimension(445, 220));
        labelMessage.setMinimumSize(new java.awt.Dimension(445, 220));
        labelMessage.setName("jrebel.activation.jrebe.activated.text");
        labelMessage.setPreferredSize(new java.awt.Dimension(445, 220));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Indents both labels 27 pixels from the left and lets the message label grow to the
        // available width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(27, 27, 27)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(labelHeader)
                                        .addComponent(labelMessage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Puts 21 pixels above the header and 18 between header and message, and the message takes
        // the remaining height.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(labelHeader)
                                .addGap(18, 18, 18)
                                .addComponent(labelMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

}
