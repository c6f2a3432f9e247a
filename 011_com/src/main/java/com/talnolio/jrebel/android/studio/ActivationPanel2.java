/*
 * Builds a form where the user activates with either a license file or a license server, and
 * passes that choice to the ActivationHost. The radio buttons, their clickable labels and
 * setFormValues all lead to refreshFields, which enables only the chosen mode's inputs and clears
 * highlights and error text. Clicking the activate banner runs validateFields first, then checks
 * the agreement box, and only then calls the host. Failures from the host callback or from
 * applyState go through showException to showError. setBusy locks the inputs and replaces the
 * banner with a progress label while the host works.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Paths;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talnolio.jrebel.android.studio.UiFactory.createBanner;
import static com.talnolio.jrebel.android.studio.UiFactory.createButton;
import static com.talnolio.jrebel.android.studio.UiFactory.createCheckBox;
import static com.talnolio.jrebel.android.studio.UiFactory.createLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createLinkLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.createTextField;
import static com.talnolio.jrebel.android.studio.UiFactory.createTitleLabel;
import static com.talnolio.jrebel.android.studio.UiFactory.layoutLabeled;
import static javax.swing.GroupLayout.Alignment.BASELINE;
import static javax.swing.GroupLayout.Alignment.CENTER;
import static javax.swing.GroupLayout.Alignment.LEADING;
import static javax.swing.LayoutStyle.ComponentPlacement.RELATED;
import static javax.swing.LayoutStyle.ComponentPlacement.UNRELATED;

/**
 * Widgets that later methods toggle are kept as fields. Labels that never change after
 * construction stay as constructor locals.
 */
public class ActivationPanel2 implements ActivationStep<ActivationStatus> {
  private static final Logger log = LoggerFactory.getLogger(ActivationPanel2.class);

  private final Theme theme;
  private final ActivationHost service;
  private final JComponent root;
  private final JRadioButton fileRadio;
  private final JRadioButton serverRadio;
  private final StyledTextField groupUrlField;
  private final StyledTextField emailField;
  private final StyledTextField fileField;
  private final JButton browseButton;
  private final JCheckBox eulaCheckBox;
  private final JLabel errorIcon;
  private final JLabel errorMessage;
  private final JLabel activateButton;
  private final JLabel progressLabel;
  private final JLabel groupUrlLabel;
  private final JLabel emailLabel;

  /**
   * Creates and wires every widget and lays them out with one GroupLayout in two columns:
   * selectors and the error icon on the left, text and inputs on the right. The result is wrapped
   * with the title at a width of 400. No radio starts selected and refreshFields is not called
   * here, so every input starts enabled until setFormValues or a click runs it.
   */
  public ActivationPanel2(Theme theme, ActivationHost service) {
    this.theme = theme;
    this.service = service;
    JPanel contentPane = new JPanel();
    GroupLayout layout = new GroupLayout(contentPane);

    JLabel title = createTitleLabel(theme, "<html>Activate your <b>JRebel for Android</b> license</html>");

    fileField = createTextField(theme);
    browseButton = createButton(theme, "Browse...");
    browseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // A new chooser is made on each click, filtered to .lic files and parented on root.
        // Cancelling or closing the dialog leaves fileField unchanged.
        JFileChooser fc = new JFileChooser();
        FileFilter filter = new FileNameExtensionFilter("JRebel for Android license (.lic)", "lic");
        fc.setFileFilter(filter);
        int returnVal = fc.showOpenDialog(root);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          File file = fc.getSelectedFile();
          // Stores the absolute path as typed text. activate later trims it and converts it with
          // Paths.get.
          fileField.setText(file.getAbsolutePath());
        }
      }
    });

    // Both radios share one listener, so switching mode always re-runs refreshFields.
    ActionListener groupSelectListener = this::onRadioChanged;
    // The button text is a zero-width space, so the radio shows no visible caption. The label
    // beside it carries the wording and selects the radio through linkLabelToButton.
    fileRadio = new JRadioButton("\u200B");
    fileRadio.addActionListener(groupSelectListener);
    JLabel fileLabel = createLabel(theme, "Choose license file from the hard drive (jrebel-android.lic)");
    linkLabelToButton(fileLabel, fileRadio);

    serverRadio = new JRadioButton("\u200B");
    serverRadio.addActionListener(groupSelectListener);
    JLabel serverLabel = createLabel(theme, "Connect to");
    JLabel licenseServerLink = createLinkLabel(theme, "License Server");
    // Clicking this link opens the license server page through the host. It does not select the
    // server radio; only serverLabel does that.
    licenseServerLink.addMouseListener(new RunOnClickAdapter(() -> openLicenseServerPage(service)));
    linkLabelToButton(serverLabel, serverRadio);

    // The group makes the two radios mutually exclusive. Neither is selected until a click or
    // setFormValues.
    ButtonGroup group = new ButtonGroup();
    group.add(fileRadio);
    group.add(serverRadio);

    groupUrlLabel = createLabel(theme, "Group URL");
    emailLabel = createLabel(theme, "Email");
    groupUrlField = createTextField(theme);
    emailField = createTextField(theme);

    // Same zero-width caption as the radios; the text and link labels beside it provide the
    // wording.
    eulaCheckBox = createCheckBox(theme, "\u200B");
    JLabel eulaTextLabel = createLabel(theme, "I agree with terms & conditions of the");
    linkLabelToButton(eulaTextLabel, eulaCheckBox);
    JLabel eulaLinkLabel = createLinkLabel(theme, "License Agreement");
    eulaLinkLabel.addMouseListener(new RunOnClickAdapter(() -> openEulaPage(service)));

    // The icon and message start hidden, and only showError makes them visible again.
    errorIcon = new JLabel(theme.getSuccessIcon());
    errorIcon.setVisible(false);
    errorMessage = createLabel(theme, "");
    // The 15 px bottom border keeps space between the error text and the activate banner.
    errorMessage.setBorder(new EmptyBorder(0, 0, 15, 0));
    errorMessage.setForeground(theme.getHighlightBorderColor());
    errorMessage.setVisible(false);
    errorMessage.setHorizontalAlignment(SwingConstants.LEADING);
    errorMessage.setVerticalAlignment(SwingConstants.TOP);

    // The activate control is a label styled as a banner and reacts through a mouse listener.
    // setBusy therefore hides it rather than disabling it.
    activateButton = createBanner(this.theme, "<html>Activate <b>JRebel for Android</b></html>");
    activateButton.addMouseListener(new RunOnClickAdapter(this::activate));
    progressLabel = createLabel(theme, "Activation in progress...");
    progressLabel.setVisible(false);

    // Horizontally, the selectors and icon form a centred left column and the right column holds
    // the texts and inputs. The banner and progress label are centred across the full width below.
    layout.setHorizontalGroup(
        layout.createParallelGroup(CENTER)
            .addGroup(layout.createSequentialGroup()
                .addGroup(
                    layout.createParallelGroup(CENTER)
                        .addComponent(fileRadio)
                        .addComponent(serverRadio)
                        .addComponent(eulaCheckBox)
                        .addComponent(errorIcon)
                )
                .addGroup(
                    layout.createParallelGroup()
                        .addComponent(fileLabel)
                        .addGroup(
                            layout.createSequentialGroup()
                                .addComponent(fileField)
                                .addPreferredGap(RELATED)
                                .addComponent(browseButton)
                        )
                        .addGroup(
                            layout.createSequentialGroup()
                                .addComponent(serverLabel)
                                .addPreferredGap(RELATED)
                                .addComponent(licenseServerLink)
                        )
                        .addGroup(
                            layout.createSequentialGroup()
                                .addGroup(
                                    layout.createParallelGroup()
                                        .addComponent(groupUrlLabel)
                                        .addComponent(emailLabel)
                                )
                                .addPreferredGap(UNRELATED)
                                .addGroup(
                                    layout.createParallelGroup()
                                        .addComponent(groupUrlField)
                                        .addComponent(emailField)
                                )
                        )
                        .addGroup(
                            layout.createSequentialGroup()
                                .addComponent(eulaTextLabel)
                                .addPreferredGap(RELATED)
                                .addComponent(eulaLinkLabel)
                        )
                        .addComponent(errorMessage, LEADING)
                )
            )
            .addComponent(activateButton)
            .addComponent(progressLabel)
    );
    // Vertically, each row aligns a selector with its texts on the baseline, with fixed gaps of
    // 25, 5, 15, 5, 10, 15, 25 and 10 px. The banner and progress label stack at the bottom with
    // no gap, and only one of them is visible at a time.
    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addGap(25)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(fileRadio)
                    .addComponent(fileLabel)
            )
            .addGap(5)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(fileField)
                    .addComponent(browseButton)
            )
            .addGap(15)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(serverRadio)
                    .addComponent(serverLabel)
                    .addComponent(licenseServerLink)
            )
            .addGap(5)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(groupUrlLabel)
                    .addComponent(groupUrlField)
            )
            .addGap(10)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(emailLabel)
                    .addComponent(emailField)
            )
            .addGap(15)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(eulaCheckBox)
                    .addComponent(eulaTextLabel)
                    .addComponent(eulaLinkLabel)
            )
            .addGap(25)
            .addGroup(
                layout.createParallelGroup(BASELINE)
                    .addComponent(errorIcon)
                    .addComponent(errorMessage)
            )
            .addGap(10)
            .addComponent(activateButton)
            .addComponent(progressLabel)
    );

    contentPane.setLayout(layout);

    // The title and content are combined into the component returned by getComponent, at width
    // 400.
    root = layoutLabeled(title, contentPane, 400);
  }

  @Override
  public void setBusy(boolean busy, Activator.ActivationMethod method) {
    fileRadio.setEnabled(!busy);
    fileField.setEnabled(!busy);
    browseButton.setEnabled(!busy);
    serverRadio.setEnabled(!busy);
    emailField.setEnabled(!busy);
    groupUrlField.setEnabled(!busy);
    eulaCheckBox.setEnabled(!busy);
    activateButton.setVisible(!busy);
    progressLabel.setVisible(busy);

    if (!busy) {
      refreshFields();
    }
  }

  /**
   * Hides the previous error, validates, then either reports a missing agreement or passes trimmed
   * input to the host. Any state other than a selected server radio counts as file mode, including
   * neither radio selected.
   */
  private void activate() {
    errorIcon.setVisible(false);
    errorMessage.setVisible(false);
    ActivationListener.ErrorCallback errorHandler = this::showException;
    // validateFields returns true when something is blank and has already shown its own message,
    // so nothing else runs.
    if (validateFields()) {
      return;
    }

    if (eulaCheckBox.isSelected()) {
      if (serverRadio.isSelected()) {
        // Builds the config from trimmed URL and email with the using flag set to true. For
        // example, "  team-a  " is passed as "team-a".
        LicenseServerConf cfg = LicenseServerConf.create(StringUtils.trimToEmpty(groupUrlField.getText()), StringUtils.trimToEmpty(emailField.getText()), true);
        service.activateWithLicenseServer(cfg, errorHandler);
      } else {
        // Validation already ensured the text is non-blank. Paths.get throws InvalidPathException
        // for a string the file system rejects, and that exception does not go to errorHandler.
        service.activateWithLicenseFile(Paths.get(StringUtils.trimToEmpty(fileField.getText())), errorHandler);
      }
    } else {
      // The agreement check comes after field validation, so blank fields are reported first even
      // when the box is unticked.
      errorHandler.onError(new ActivationException(ActivationException.ActivationError.EULA_NOT_ACCEPTED,
          "Please agree with the terms & conditions of the License Agreement"));
    }
  }

  /**
   * Checks only the active mode's fields. Blank ones are highlighted and filled ones get normal
   * colours back. Returns true if any field is blank, and whitespace-only text counts as blank. In
   * server mode both fields are checked independently: a filled URL with a blank email returns
   * true and marks only the email row.
   */
  private boolean validateFields() {
    boolean errors = false;
    if (!serverRadio.isSelected()) {
      if (StringUtils.isBlank(fileField.getText())) {
        fileField.setHighlighted(true);
        errors = true;
      } else {
        fileField.setHighlighted(false);
      }
    } else {
      if (StringUtils.isBlank(groupUrlField.getText())) {
        groupUrlLabel.setForeground(theme.getHighlightBorderColor());
        groupUrlField.setHighlighted(true);
        errors = true;
      } else {
        groupUrlLabel.setForeground(theme.getTextColor());
        groupUrlField.setHighlighted(false);
      }
      if (StringUtils.isBlank(emailField.getText())) {
        emailLabel.setForeground(theme.getHighlightBorderColor());
        emailField.setHighlighted(true);
        errors = true;
      } else {
        emailLabel.setForeground(theme.getTextColor());
        emailField.setHighlighted(false);
      }

    }
    // All blank cases share one message; the highlights show which field is missing.
    if (errors) {
      showError("All fields are required");
    }
    return errors;
  }

  /**
   * Logs at debug level, shows the icon and the bold message, then asks the host to update its
   * layout because the visibility change alters this panel's size.
   */
  private void showError(String error) {
    log.debug("Activation failed: {}", error);
    errorIcon.setVisible(true);
    errorMessage.setVisible(true);
    errorMessage.setText("<html><b>" + error + "</b></html>");
    service.updateLayout();
  }

  /**
   * Undoes showError and also asks the host to update its layout, since hiding the message shrinks
   * the panel.
   */
  private void clearError() {
    errorIcon.setVisible(false);
    errorMessage.setVisible(false);
    errorMessage.setText("");
    service.updateLayout();
  }

  /**
   * Pre-fills the form from a saved configuration. isActive selects the server radio, otherwise
   * the file radio. The first text goes to the group URL and the second text to the email.
   * setSelected does not fire the radios' action listeners, so refreshFields is called explicitly
   * to sync enabled states and clear stale feedback.
   */
  public void setFormValues(ServerConfigView cfg) {
    if (cfg.isActive()) {
      serverRadio.setSelected(true);
    } else {
      fileRadio.setSelected(true);
    }
    emailField.setText(cfg.getSecondText());
    groupUrlField.setText(cfg.getFirstText());
    refreshFields();
  }

  @Override
  public void applyState(ActivationStatus state) {
    if (state.getMessage() != null) {
      showException(state.getMessage());
    }
  }

  /**
   * Enables the selected mode's inputs and disables the other's. With no radio selected, useServer
   * is false and the file inputs are enabled. It also resets every highlight and label colour and
   * clears the error, so any toggle wipes earlier validation feedback.
   */
  private void refreshFields() {
    boolean useServer = serverRadio.isSelected();
    fileField.setEnabled(!useServer);
    browseButton.setEnabled(!useServer);
    groupUrlField.setEnabled(useServer);
    emailField.setEnabled(useServer);

    fileField.setHighlighted(false);
    groupUrlLabel.setForeground(theme.getTextColor());
    groupUrlField.setHighlighted(false);
    emailLabel.setForeground(theme.getTextColor());
    emailField.setHighlighted(false);
    clearError();
  }

  /**
   * Makes a text label act as part of its toggle: a click on the label clicks the button.
   */
  private void linkLabelToButton(JLabel label, JToggleButton button) {
    label.addMouseListener(new RunOnClickAdapter(() -> clickButton(button)));
  }

  @Override
  public JComponent getComponent() {
    return root;
  }

  /**
   * doClick toggles the button and fires its action listeners. For the radios that already runs
   * refreshFields, so this call repeats it. For the agreement box, which gets no listener in this
   * class, this call is what clears the feedback.
   */
  private void clickButton(JToggleButton button) {
    button.doClick();
    refreshFields();
  }

  /**
   * Only the exception's message is displayed; its error kind is not used here.
   */
  private void showException(ActivationException ex) {
    showError(ex.getMessage());
  }

  /**
   * Opens the agreement page through the host rather than directly.
   */
  private static void openEulaPage(ActivationHost service) {
    service.openUrl("http://vendor.example/software/eula/");
  }

  private static void openLicenseServerPage(ActivationHost service) {
    service.openUrl("https://vendor.example/software/license-server/");
  }

  /**
   * The event itself is ignored; any radio action simply refreshes the form.
   */
  private void onRadioChanged(ActionEvent evt) {
    refreshFields();
  }
}
