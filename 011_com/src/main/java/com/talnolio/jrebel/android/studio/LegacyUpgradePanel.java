/*
 * Shows a panel after a license is activated, with the product title, an optional expiry, a
 * three-step how-it-works guide and one action button. update passes the status license to
 * showLicense. showLicense then arms the button either to start an Enterprise trial, with data
 * taken from the license, or to dismiss the host. A StopWatch counts how long the panel has been
 * shown: setShown starts, suspends and resumes it, and getElapsedSeconds reads it. Trial
 * submission errors return through the host callback to showError, which also calls host.onDone.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel shown after a legacy license has been upgraded.
 */
public class LegacyUpgradePanel implements ActivationPage<ActivationStatus> {
    /**
     * Used by showError to log each failure message at debug level.
     */
    static final Logger logger = LoggerFactory.getLogger(LegacyUpgradePanel.class);

    /**
     * Supplies submission, dismissal, trial permission, URL-free callbacks and onDone; every
     * action on this panel goes through it.
     */
    private final ActivationHost host;
    /**
     * Counts only the time the panel is shown: started on the first show, suspended on hide and
     * resumed on the next show.
     */
    private final StopWatch elapsedTimer = new StopWatch();

    private final JComponent root;
    private final JLabel iconLabel;
    private final JLabel upgradeMessage;
    private final JLabel expiryLabel;
    private final JLabel errorLabel;    // error label
    private final JLabel featuresPrompt; // ? Do you want more features?
    private final JLabel progressLabel;
    private final ActionButton activateButton;
    private final JLabel freeNote;

    /**
     * Creates a panel for legacy upgrade message.
     * @param theme a theme
     * @param host action provider
     */
    public LegacyUpgradePanel(Theme theme, ActivationHost host, String reloadShortcut) {
        this.host = host;

        // Starts empty; showLicense fills it with the product title.
        iconLabel = UiFactory.createTitleLabel(theme, "");

        JPanel panel = new JPanel();
        final GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        upgradeMessage = UiFactory.createLabel(theme,
          "We have upgraded your legacy license to JRebel for Android Enterprise!");
        upgradeMessage.setForeground(theme.getHoverColor());
        upgradeMessage.setFont(upgradeMessage.getFont().deriveFont(Font.BOLD));
        upgradeMessage.setBorder(new EmptyBorder(0, 0, 4, 0));

        // showLicense sets its text and visibility from the license expiry.
        expiryLabel = UiFactory.createLabel(theme, "");

        JLabel prompt = UiFactory.createLabel(theme, "<html><b>How does it work?</b></html>");
        prompt.setHorizontalAlignment(SwingConstants.LEADING);

        // Each Step becomes one row of icon, bold title and description, and the list order is the
        // row order.
        List<Step> steps = Arrays.asList(
          new Step(theme, theme.getWarningIcon(), "Run", "Run to update notifications, widgets " +
            "and resources referenced from AndroidManifest.xml, JNI libraries or application " +
            "initialization code referenced from Application.onCreate()."),
          new Step(theme, theme.getCloseIcon(), "Debug", "Debug to build an APK and attach Debugger " +
            "to the process. Use Run > Attach a debugger to Android process to debug an already running process."),
          new Step(theme, theme.getInfoIcon(), "Apply changes", Messages.LicenseMessages.ReloadHintMessages.pressToReloadHint(reloadShortcut))
        );

        JLabel helpLabel = UiFactory.createLabel(theme, "<html>All commands can be found in the <b>Run menu</b> and on the <b>toolbar</b>.</html>");
        helpLabel.setHorizontalAlignment(SwingConstants.LEADING);


        errorLabel = UiFactory.createLabel(theme, "");
        errorLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        errorLabel.setForeground(theme.getHighlightBorderColor());
        errorLabel.setIcon(theme.getSuccessIcon());
        errorLabel.setVisible(false);

        featuresPrompt = UiFactory.createLabel(theme, "Do you want more features?");
        featuresPrompt.setBorder(new EmptyBorder(0, 0, 11, 0));

        // Text, size and click action are all set in showLicense, so update must run before the
        // button does anything useful.
        activateButton = UiFactory.createBanner(theme, "");

        progressLabel = UiFactory.createLabel(theme, "Activation in progress...");
        progressLabel.setBorder(new EmptyBorder(15, 0, 18, 0));
        progressLabel.setVisible(false);


        freeNote = UiFactory.createHintLabel(theme, "You can continue using the Free version when your Enterprise trial ends.");
        freeNote.setBorder(new EmptyBorder(11, 0, 0, 0));

        // Three column groups keep icons, titles and descriptions aligned across all step rows.
        GroupLayout.ParallelGroup iconGroup = layout.createParallelGroup();
        GroupLayout.ParallelGroup titleGroup = layout.createParallelGroup();
        GroupLayout.ParallelGroup descGroup = layout.createParallelGroup();

        for (Step step: steps) {
            iconGroup.addComponent(step.iconLabel);
            titleGroup.addComponent(step.titleLabel);
            descGroup.addComponent(step.descriptionLabel);
        }

        // The steps form a sequential group of the three columns with fixed 13- and 21-pixel gaps;
        // every other row is a single component, several of them centred.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(upgradeMessage, GroupLayout.Alignment.CENTER)
          .addComponent(expiryLabel, GroupLayout.Alignment.CENTER)
          .addComponent(prompt)
          .addGroup(layout.createSequentialGroup()
            .addGroup(iconGroup)
            .addGap(13)
            .addGroup(titleGroup)
            .addGap(21)
            .addGroup(descGroup)
          )
          .addComponent(helpLabel)
          .addComponent(errorLabel, GroupLayout.Alignment.CENTER)
          .addComponent(featuresPrompt, GroupLayout.Alignment.CENTER)
          .addComponent(activateButton, GroupLayout.Alignment.CENTER)
          .addComponent(progressLabel, GroupLayout.Alignment.CENTER)
          .addComponent(freeNote, GroupLayout.Alignment.CENTER));

        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        vertical
          .addGap(7)
          .addComponent(upgradeMessage)
          .addComponent(expiryLabel)
          .addGap(25);
        vertical.addComponent(prompt);
        vertical.addGap(20);

        // Each step row is centre-aligned and followed by a 20-pixel gap.
        for (Step step: steps) {
            vertical
              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(step.iconLabel)
                .addComponent(step.titleLabel)
                .addComponent(step.descriptionLabel)
              )
              .addGap(20);
        }

        // progressLabel comes right after activateButton. setBusy shows only one of them, and
        // invisible components take no space, so the progress text takes the button's place.
        vertical
          .addGap(10)
          .addComponent(helpLabel)
          .addGap(27)
          .addComponent(errorLabel)
          .addGap(10)
          .addComponent(featuresPrompt)
          .addComponent(activateButton)
          .addComponent(progressLabel)
          .addComponent(freeNote);

        layout.setVerticalGroup(vertical);

        // A form with a label
        JPanel topPanel = new JPanel();
        // The titled panel is wrapped in a plain JPanel that becomes the root, so setShown toggles
        // visibility on this outer panel.
        topPanel.add(UiFactory.layoutLabeled(iconLabel, panel, 520));
        root = topPanel;
    }

    /**
     * Toggle activation button and progress label.
     * Shows progress label while busy.
     * @param busy true if activation is in progress
     * @param type ignored
     */
    @Override
    public void setBusy(boolean busy, Activator.ActivationMethod type) {
        // Only the button and the progress label swap; nothing else is disabled, and the error
        // label keeps its state.
        activateButton.setVisible(!busy);
        progressLabel.setVisible(busy);
    }

    /**
     * There are no fields to highlight here: the message is shown in bold and host.onDone ends the
     * attempt.
     */
    private void showError(String message) {
        logger.debug("Activation failed: {}", message);
        errorLabel.setVisible(true);
        errorLabel.setText("<html><b>" + message + "</b></html>");
        host.onDone();
    }

    /**
     * Also drives the timer. Hiding suspends a running watch; showing starts it the first time or
     * resumes it when suspended. The guards are needed because commons-lang StopWatch throws
     * IllegalStateException when started twice, suspended while not running, or resumed while not
     * suspended.
     */
    public void setShown(boolean shown) {
        root.setVisible(shown);

        if (!shown) {
            if (elapsedTimer.isStarted() && !elapsedTimer.isSuspended()) {
                elapsedTimer.suspend();
            }
        } else {
            if (!elapsedTimer.isStarted()) {
                elapsedTimer.start();
            } else if (elapsedTimer.isSuspended()) {
                elapsedTimer.resume();
            }
        }
    }

    /**
     * Show a message for the activated license.
     * @param license license data
     */
    private void showLicense(LicenseSummary license) {
        // The product label from LicenseSummary already carries bold markup, so it is embedded
        // inside the html wrapper as is.
        iconLabel.setText("<html>" + Messages.LicenseMessages.TitleMessages.licenseTitle(license.getProductLabel()) + " activated</html>");

        // The upgrade message is shown only for paid licenses (Personal and Business).
        upgradeMessage.setVisible(license.isPaid());

        // LicenseSummary reports no expiry for FREE and MANAGED licenses, so the label is hidden
        // for those.
        if (license.hasExpiry()) {
            expiryLabel.setVisible(true);
            expiryLabel.setText("License expires on " + UiFactory.dateFormat.print(license.getExpiration()));
        } else {
            expiryLabel.setVisible(false);
        }

        // Offering the trial needs both host permission and canStartTrial, which holds only for a
        // FREE license built with the free option shown. Example: a FREE license with trial
        // allowed gets the 400-pixel trial banner, while a PERSONAL license gets the 230-pixel
        // dismiss button.
        if (host.isTrialAllowed() && license.canStartTrial()) {
            // Prefills the trial request from the summary in the same first-name, last-name,
            // company, email, phone order the form uses; true requests the trial.
            final ActivationData data = new ActivationData(true,
                license.getFirstName(),
                license.getLastName(),
                license.getCompany(),
                license.getEmail(),
                license.getPhone());

            featuresPrompt.setVisible(true);
            freeNote.setVisible(true);

            activateButton.setText("<html>Activate <b>JRebel for Android Enterprise</b> trial</html>");
            // Setting both the maximum and minimum size pins the banner width, so GroupLayout
            // neither stretches nor shrinks it.
            activateButton.setMaximumSize(new Dimension(400, 50));
            activateButton.setMinimumSize(new Dimension(400, 50));
            activateButton.setOnClick(() -> startActivation(data));
        } else {
            featuresPrompt.setVisible(false);
            freeNote.setVisible(false);
            activateButton.setText("Awesome, let's rock!");
            activateButton.setMaximumSize(new Dimension(230, 50));
            activateButton.setMinimumSize(new Dimension(230, 50));
            // Without a trial offer, the button only dismisses the host view.
            activateButton.setOnClick(host::dismiss);
        }
    }

    /**
     * Show the license of the activation status.
     * @param status activation status
     */
    @Override
    public void update(ActivationStatus status) {
        // Every status update rebuilds the title, texts and button action from the current
        // license.
        showLicense(status.getLicense());
    }

    /**
     * Return a number of seconds this panel is shown.
     * @return number of seconds since this panel is active
     */
    public long getElapsedSeconds() {
        // Returns 0 before the first show. After that, it reads the watch, which stops counting
        // while suspended, and truncates to whole seconds, so 1999 ms gives 1.
        return TimeUnit.MILLISECONDS.toSeconds(
          elapsedTimer.isStarted() ? elapsedTimer.getTime() : 0);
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
     * Hides the previous error before resubmitting; the host reports any failure back to
     * showActivationError.
     */
    private void startActivation(final ActivationData data) {
        errorLabel.setVisible(false);
        host.submitActivation(data, this::showActivationError);
    }

    private void showActivationError(ActivationException ex) {
        showError(ex.getMessage());
    }

    /**
     * Holds the three labels of one guide row; the fields are package-visible so that the panel
     * constructor can place them in the layout.
     */
    static class Step {
        final JLabel iconLabel;
        final JLabel titleLabel;
        final JLabel descriptionLabel;

        Step(Theme theme, Icon icon, String title, String description) {
            iconLabel = new JLabel(icon);
            titleLabel = UiFactory.createLabel(theme, "<html><b>" + title + "</b></html>");
            titleLabel.setHorizontalAlignment(SwingConstants.LEADING);
            descriptionLabel = UiFactory.createLabel(theme, "<html>" + description + "</html>");
        }
    }
}
