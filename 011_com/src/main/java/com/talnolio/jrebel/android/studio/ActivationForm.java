/*
 * Builds a Swing activation form that gathers five text fields and a terms checkbox, then submits
 * them through an ActivationHandler to start either an Enterprise trial or the Free version. The
 * constructor wires each clickable banner or link to submit with a trial flag, and lays everything
 * out in one GroupLayout panel under a header. submit checks the fields and then the terms before
 * it hands trimmed values to the handler. Errors come back through the handler callback, or
 * through update into onActivationError, and both paths end in showError. Which buttons show
 * depends on the fixed ActivationMode and on the isEnterprise flag that populate sets.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form to activate the Enterprise trial or the Free version.
 * Collects data and submits the activation.
 */
public class ActivationForm implements ActivationPage<ActivationStatus> {
    /**
     * Used by showError to log each displayed failure message at debug level.
     */
    static final Logger logger = LoggerFactory.getLogger(ActivationForm.class);

    /**
     * The constructor stores the ActivationHost here, so the host also acts as the handler. It
     * receives submissions and is told through onDone whenever an error is shown.
     */
    private final ActivationHandler handler;
    private final JComponent root;
    private final JLabel headerLabel;
    private final JLabel licensingNotice;
    private final JLabel readMoreLabel;

    private final FormField firstName;
    private final FormField lastName;
    private final FormField email;
    private final FormField phone;
    private final FormField company;
    private final JCheckBox termsCheckBox;
    /**
     * Hidden until showError reveals it; submit hides it again at the start of each attempt.
     */
    private final JLabel errorLabel; // error label
    private final ActionButton enterpriseButton;
    private final ActionButton freeButton;
    private final JLabel activateFreeLabel;

    // Used for listing FormFields
    private final List<FormField> fields;
    /**
     * Visible only while setBusy(true) is in effect.
     */
    private final JLabel progressLabel;
    private final JLabel freeNote;
    /**
     * Fixed at construction; updateButtons switches on it to decide which activation controls can
     * appear.
     */
    private final ActivationMode mode;
    /**
     * Set only by populate; until then it is false, so in DEFAULT mode updateButtons favours the
     * free banner over the trial banner.
     */
    private boolean isEnterprise = false;

    /**
     * Create a default ActivationForm.
     * @param theme the theme
     * @param host the handler
     */
    public ActivationForm(Theme theme, final ActivationHost host) {
        // Uses DEFAULT mode, where the choice of buttons follows isEnterprise.
        this(theme, host, ActivationMode.DEFAULT);
    }

    /**
     * Create a customized ActivationForm.
     * @param theme the theme
     * @param host the handler
     * @param mode which activation options are offered
     */
    public ActivationForm(Theme theme, final ActivationHost host, ActivationMode mode) {
        this.handler = host;
        this.mode = mode;

        // Starts with the trial wording; populate may replace it with the Free wording.
        headerLabel = UiFactory.createTitleLabel(theme, "<html>Try <b>JRebel for Android Enterprise</b> for 14 days</html>");

        JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        licensingNotice = UiFactory.createLabel(theme, "JRebel for Android licensing has changed.");
        licensingNotice.setBorder(new EmptyBorder(0, 0, 10, 0));

        readMoreLabel = UiFactory.createLinkLabel(theme, "Read more");
        readMoreLabel.addMouseListener(new RunOnClickAdapter(() -> openEnterpriseInfo(host)));

        firstName = new FormField(theme, "First name");
        lastName = new FormField(theme, "Last name");
        email = new FormField(theme, "Email");
        phone = new FormField(theme, "Phone");
        company = new FormField(theme, "Company");
        // The order of this list sets both the row order in the layout and the order in which
        // fields are checked.
        fields = Arrays.asList(firstName, lastName, email, phone, company);

        termsCheckBox = UiFactory.createCheckBox(theme, "I agree with terms & conditions of the");
        termsCheckBox.setBorder(BorderFactory.createEmptyBorder());
        JLabel licenseLabel = UiFactory.createLinkLabel(theme, "License Agreement");
        licenseLabel.addMouseListener(new RunOnClickAdapter(() -> openEula(host)));

        errorLabel = UiFactory.createLabel(theme, "");
        errorLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        errorLabel.setForeground(theme.getHighlightBorderColor());
        errorLabel.setIcon(theme.getSuccessIcon());
        errorLabel.setVisible(false);

        enterpriseButton = UiFactory.createBanner(theme, "<html>Activate <b>JRebel for Android Enterprise</b> trial</html>");
        enterpriseButton.addMouseListener(new RunOnClickAdapter(this::onTrialClicked));

        freeButton = UiFactory.createBanner(theme, "<html>Activate with JRebel for Android Free</html>");
        freeButton.addMouseListener(new RunOnClickAdapter(this::onFreeButtonClicked));
        // Starts hidden; updateButtons decides its visibility later, from populate or setBusy.
        freeButton.setVisible(false);

        activateFreeLabel = UiFactory.createLinkLabel(theme, "Activate with JRebel for Android Free");
        activateFreeLabel.addMouseListener(new RunOnClickAdapter(this::onFreeLinkClicked));

        progressLabel = UiFactory.createLabel(theme, "Activation in progress...");
        progressLabel.setBorder(new EmptyBorder(15, 0, 35, 0));
        progressLabel.setVisible(false);

        freeNote = UiFactory.createHintLabel(theme, "You can continue using the Free version when your Enterprise trial ends.");

        // Labels and fields each get one parallel column, so all labels share one width and all
        // fields start at the same x.
        GroupLayout.ParallelGroup labelGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup fieldGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);

        for (FormField field: fields) {
            labelGroup.addComponent(FormField.getLabel(field));
            fieldGroup.addComponent(FormField.getIndicator(field));
        }

        // Every row is a child of one leading-aligned parallel group. The notice row, the buttons
        // and the hints are centred, and labels and fields sit side by side through the two column
        // groups.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(GroupLayout.Alignment.CENTER, layout.createSequentialGroup()
            .addComponent(licensingNotice)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(readMoreLabel))
          .addGroup(layout.createSequentialGroup()
            .addGroup(labelGroup)
              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(fieldGroup))
          .addGroup(layout.createSequentialGroup()
            .addComponent(termsCheckBox)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(licenseLabel))
          .addComponent(errorLabel)
          .addComponent(enterpriseButton, GroupLayout.Alignment.CENTER)
          .addComponent(freeButton, GroupLayout.Alignment.CENTER)
          .addComponent(activateFreeLabel, GroupLayout.Alignment.CENTER)
          .addComponent(progressLabel, GroupLayout.Alignment.CENTER)
          .addComponent(freeNote, GroupLayout.Alignment.CENTER));

        // The vertical layout mirrors the horizontal one row by row, because GroupLayout requires
        // every component to appear in both a horizontal and a vertical group.
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        vertical.addGap(10);
        vertical.addGroup(
            layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(licensingNotice)
                .addComponent(readMoreLabel));
        vertical.addGap(15);

        // One baseline-aligned row per field, each followed by a 10-pixel gap, so the five fields
        // add five rows and 50 pixels of gap.
        for (FormField field: fields) {
            vertical.addGroup
              (layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(FormField.getLabel(field))
                  .addComponent(FormField.getIndicator(field)));
            vertical.addGap(10);
        }

        // progressLabel follows the activation controls directly. GroupLayout skips invisible
        // components by default, so while busy the progress text takes the space the hidden
        // buttons leave.
        vertical.addGap(5)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(termsCheckBox)
            .addComponent(licenseLabel))
          .addGap(25)
          .addComponent(errorLabel)
          .addGap(10)
          .addComponent(enterpriseButton)
          .addComponent(freeButton)
          .addGap(10)
          .addComponent(activateFreeLabel)
          .addComponent(progressLabel)
          .addGap(20)
          .addComponent(freeNote)
          .addGap(20);

        layout.setVerticalGroup(vertical);

        // A form with labels and fields
        root = UiFactory.layoutLabeledWithGap(headerLabel, panel, 400, 30);
    }

    /**
     * Collect fields and submit an activation.
     * Validates and submits information or shows an error.
     * @param invokedByForm true if the Enterprise trial is requested
     */
    public void submit(boolean invokedByForm) {
        // Clears any earlier message first, so that a successful resubmission does not leave a
        // stale error on screen.
        errorLabel.setVisible(false);

        // A blank field stops the attempt; validateFields has already shown the message and called
        // handler.onDone.
        if (!validateFields()) {
            return;
        }

        // Terms are checked only once every field is filled, so each attempt shows at most one
        // message.
        if (!checkTermsAccepted()) {
            return;
        }

        // trimToEmpty turns null or padded text into a clean string. The values are passed in the
        // order first name, last name, company, email, phone, the same order LegacyUpgradePanel
        // uses.
        ActivationData request = new ActivationData(invokedByForm,
          StringUtils.trimToEmpty(FormField.getIndicator(firstName).getText()),
          StringUtils.trimToEmpty(FormField.getIndicator(lastName).getText()),
          StringUtils.trimToEmpty(FormField.getIndicator(company).getText()),
          StringUtils.trimToEmpty(FormField.getIndicator(email).getText()),
          StringUtils.trimToEmpty(FormField.getIndicator(phone).getText()));
        // A failure reported through this callback goes to showActivationError, which shows only
        // the message and marks no fields.
        handler.submitActivation(request, this::showActivationError);
    }

    /**
     * Show an error and return false if user has not accepted the terms.
     *
     * @return true if terms where accepted
     */
    private boolean checkTermsAccepted() {
        boolean accepted = termsCheckBox.isSelected();

        if (!accepted) {
            // showError also calls handler.onDone, which ends the attempt on the handler side.
            showError("You need to agree with the terms & conditions");
        }

        return accepted;
    }

    /**
     * Handles an error from an ActivationStatus. A null cause only re-checks blank fields, while a
     * typed cause also flags its matching field. Example: EMAIL_INVALID with all fields filled
     * marks the email field and shows the cause message; the same cause with phone blank shows
     * "All fields are required" instead.
     */
    public void onActivationError(ActivationException cause) {
        // Only the first-name, last-name and email types map to a field; any other type leaves the
        // fields as they are.
        if (cause != null) {
            switch (cause.getType()) {
                case FIRST_NAME_INVALID:
                    firstName.setError(true);
                    break;
                case LAST_NAME_INVALID:
                    lastName.setError(true);
                    break;
                case EMAIL_INVALID:
                    email.setError(true);
                    break;
                default:
                    break;
            }
        }

        // Blank fields are flagged again, but unlike validateFields this loop does not clear
        // filled fields, so earlier highlights remain.
        boolean anyIncomplete = false;
        for (FormField field: fields) {
            if (StringUtils.isBlank(FormField.getIndicator(field).getText())) {
                field.setError(true);
                anyIncomplete = true;
            }
        }

        // The blank-field message wins over the cause message. With no cause and no blanks,
        // nothing is shown.
        if (anyIncomplete) {
            showError("All fields are required");
        } else if (cause != null) {
            showError(cause.getMessage());
        }
    }

    /**
     * The shared exit for every failure path: it shows the message in bold and tells the handler
     * through onDone that the attempt is over.
     */
    private void showError(String message) {
        logger.debug("Activation failed: {}", message);
        errorLabel.setVisible(true);
        errorLabel.setText("<html><b>" + message + "</b></html>");
        handler.onDone();
    }

    /**
     * Validate that all fields are not empty.
     * @return true if all the field are not empty
     */
    private boolean validateFields() {
        // One pass sets the highlight on blank fields and clears it on filled ones, so the form
        // reflects the current input.
        boolean success = true;

        for (FormField field : fields) {
            if (StringUtils.isBlank(FormField.getIndicator(field).getText())) {
                success = false;
                field.setError(true);
            } else {
                field.setError(false);
            }
        }

        // Shows one message however many fields are blank. With two blanks, both are highlighted
        // but the text appears once.
        if (!success) {
            showError("All fields are required");
        }

        return success;
    }

    /**
     * Toggle form controls: terms, fields, buttons and progress label.
     * @param busy true if form controls have to be disable (activation in progress)
     * @param type ignored
     */
    @Override
    public void setBusy(boolean busy, Activator.ActivationMethod type) {
        // Input is disabled while busy and enabled again only by setBusy(false); showError does
        // not re-enable it.
        termsCheckBox.setEnabled(!busy);

        for (FormField field: fields) {
            FormField.getIndicator(field).setEnabled(!busy);
        }

        // While busy, updateButtons(false) hides every activation control in all modes.
        // Afterwards, visibility again follows mode and isEnterprise.
        updateButtons(!busy);
        progressLabel.setVisible(busy);
    }

    /**
     * Transfers original license data to the current form.
     * Does not submit the form.
     * @param license license data
     */
    public void populate(ResolvedLicense license) {
        // isEnterprise drives both the header choice here and, in DEFAULT mode, which buttons
        // appear.
        isEnterprise = license.isUsingLicenseServer();
        // FREE_ONLY always gets the Free header. The other modes get the trial header only when
        // the license uses a license server. Example: TRIAL_ONLY with isUsingLicenseServer false
        // shows the Free wording.
        headerLabel.setText((isEnterprise && mode != ActivationMode.FREE_ONLY) ?
          "<html>Try <b>JRebel for Android Enterprise</b> for 14 days</html>" :
          "<html>Start using <b>JRebel for Android Free</b></html>");

        // Copies one license getter into each field, as listed; the fields stay editable and are
        // validated again on submit.
        FormField.getIndicator(firstName).setText(license.getActivationUrl());
        FormField.getIndicator(lastName).setText(license.getUserEmail());
        FormField.getIndicator(email).setText(license.getLicensee());
        FormField.getIndicator(company).setText(license.getLicenseType());
        FormField.getIndicator(phone).setText(license.getLicenseServerUrl());

        // Recomputes button visibility now that isEnterprise may have changed.
        updateButtons(true);

        // The licensing-change notice and its Read more link appear only for an offline-fallback
        // license.
        boolean fallback = license.isOfflineFallback();
        licensingNotice.setVisible(fallback);
        readMoreLabel.setVisible(fallback);
    }

    /**
     * visible=false hides every activation control; visible=true applies the mode's rule. Example
     * in DEFAULT: with isEnterprise true the trial banner, free link and note show and the free
     * banner hides; with false, only the free banner shows.
     */
    private void updateButtons(boolean visible) {
        switch (mode) {
            case DEFAULT:
                enterpriseButton.setVisible(visible && isEnterprise);
                activateFreeLabel.setVisible(visible && isEnterprise);
                freeNote.setVisible(visible && isEnterprise);
                freeButton.setVisible(visible && !isEnterprise);
                break;
            // TRIAL_ONLY ignores isEnterprise and never offers a Free control.
            case TRIAL_ONLY:
                enterpriseButton.setVisible(visible);
                activateFreeLabel.setVisible(false);
                freeNote.setVisible(visible);
                freeButton.setVisible(false);
                break;
            // FREE_ONLY shows only the free banner and never offers the trial.
            case FREE_ONLY:
                enterpriseButton.setVisible(false);
                activateFreeLabel.setVisible(false);
                freeNote.setVisible(false);
                freeButton.setVisible(visible);
                break;
            default:
                break;
        }
    }

    /**
     * Show the activation error of the status, if any.
     * @param trialStatus activation status
     */
    @Override
    public void update(ActivationStatus trialStatus) {
        // The status message is an ActivationException, which onActivationError accepts even when
        // it is null.
        onActivationError(trialStatus.getMessage());
    }

    /**
     * Return a root component
     * @return the root component
     */
    @Override
    public JComponent getComponent() {
        return root;
    }

    /**
     * Serves as the ErrorCallback for submit; unlike onActivationError, it highlights no fields.
     */
    private void showActivationError(ActivationException ex) {
        showError(ex.getMessage());
    }

    /**
     * The free link and the free banner both submit without requesting the trial.
     */
    private void onFreeLinkClicked() {
        submit(false);
    }

    private void onFreeButtonClicked() {
        submit(false);
    }

    /**
     * Only the Enterprise banner submits with the trial flag set.
     */
    private void onTrialClicked() {
        submit(true);
    }

    /**
     * Open EULA in the default browser.
     */
    private static void openEula(ActivationHost host) {
        // The host decides how the URL is opened.
        host.openUrl("http://vendor.example/software/eula/");
    }

    /**
     * Open information about JRebel for Android Enterprise in the default browser.
     */
    private static void openEnterpriseInfo(ActivationHost host) {
        host.openUrl("https://vendor.example/blog/introducing-jrebel-for-android-enterprise");
    }

    /**
     * Labeled form field.
     */
    static class FormField {
        /**
         * Kept so that setError can switch between the highlight colour and the normal text
         * colour.
         */
        private final Theme theme;
        private final JLabel label;
        private final StyledTextField indicator;

        /**
         * Create a form field using text for the label.
         * @param theme the current theme
         * @param text the label text
         */
        private FormField(Theme theme, String text) {
            this.theme = theme;
            this.label = UiFactory.createLabel(theme, text);
            this.indicator = UiFactory.createTextField(theme);
        }

        /**
         * Highlights the label and the field on error.
         * @param error true if the field is incomplete
         */
        public void setError(boolean error) {
            // Highlights both the label colour and the text field; passing false restores the
            // theme text colour and removes the field highlight.
            if (error) {
                label.setForeground(theme.getHighlightBorderColor());
            } else {
                label.setForeground(theme.getTextColor());
            }

            indicator.setHighlighted(error);
        }

        /**
         * These static accessors let the outer class reach the label and text field for layout,
         * validation and population.
         */
        static JLabel getLabel(FormField field) {
            return field.label;
        }

        static StyledTextField getIndicator(FormField field) {
            return field.indicator;
        }
    }

    /**
     * Selects which activation controls updateButtons offers: DEFAULT defers to the license, and
     * the other two force a single path.
     */
    public enum ActivationMode {
        DEFAULT,
        FREE_ONLY,
        TRIAL_ONLY
    }
}
