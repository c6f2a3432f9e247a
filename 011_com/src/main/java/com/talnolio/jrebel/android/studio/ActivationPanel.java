/*
 * Swing page that shows the current license and offers the actions its state allows: buying,
 * entering a license, starting a trial or the free tier, and moving a managed license between
 * online use and an offline seat. setStatus passes each new ActivationStatus to showLicense, which
 * fills the info rows and sets what is visible, and keeps the resolved license data for later
 * activation requests. User actions go to ActivationHost with this panel as the error callback.
 * The host then reports progress through setBusy and failures through onError. Every component is
 * built once in the constructor and is afterwards only shown, hidden or relabelled.
 */
package com.talnolio.jrebel.android.studio;

import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.connectionFailedStatus;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.expiredOn;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.expiredStatus;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.licenseLabel;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.offlineLeaseExpired;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.offlineSeatValidUntil;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.statusWithText;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.validStatus;
import static com.talnolio.jrebel.android.studio.Messages.LicenseMessages.LicenseStatusMessages.LicenseStatusFormats.validUntil;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

public class ActivationPanel implements ActivationPage<ActivationStatus>, ActivationListener.ErrorCallback {

  /**
   * host supplies the colours, icons and borders used by every label; callbacks receives every
   * user action from this page.
   */
  private final Theme host;
  private final ActivationHost callbacks;

  private final JLabel titleLabel;

  private final InfoRow stateRow;
  private final InfoRow emailRow;
  private final InfoRow nameRow;
  private final InfoRow phoneRow;
  private final InfoRow companyRow;
  private final InfoRow sourceRow;

  private final JLabel promptLabel;
  private final FeatureListPanel featureList;

  private final ActionButton activateTrialButton;
  private final JLabel trialNoteLabel;
  private final JLabel startFreeLabel;
  private final ActionButton buyButton;
  private final ActionButton licenseButton;

  /**
   * The first list holds the controls for a managed license that is not active (request an offline
   * seat); the second holds those for one that is (go back online). Both lists contain the same
   * info link.
   */
  private final List<JComponent> offlineSeatComponents;
  private final List<JComponent> onlineComponents;
  private final JLabel offlineInfoLabel;
  private final JSpinner durationSpinner;
  private final JLabel progressLabel;
  private final JLabel statusLabel;
  private final JLabel errorLabel;
  private final JButton goOnlineButton;
  private final JButton goOfflineButton;

  private final JComponent content;

  /**
   * showLicense stores these so setBusy can restore the trial button and free link after an
   * activation request ends; they stay null until the first status is shown.
   */
  private Boolean showActivateTrial = null;
  private Boolean showFreeOption = null;
  /**
   * Holds the last resolved license data from setStatus; startActivation copies its URL, email,
   * type and licensee into each request. Before the first status every field is null.
   */
  private ActivationData currentState = new ActivationData(null, null, null, null, null);

  public ActivationPanel(Theme host, ActivationHost callbacks, int versionCount) {
    this.host = host;
    this.callbacks = callbacks;
    titleLabel = UiFactory.createTitleLabel(host, "");

    JPanel statusPane = new JPanel();
    GroupLayout statusLayout = new GroupLayout(statusPane);
    statusPane.setLayout(statusLayout);

    // Rows are created in one order but laid out in the order of the list below: State, Source,
    // Name, Email, Phone, Company.
    stateRow = new InfoRow("State");
    nameRow = new InfoRow("Name");

    sourceRow = new InfoRow("Source");
    emailRow = new InfoRow("Email");
    phoneRow = new InfoRow("Phone");
    companyRow = new InfoRow("Company");
    List<InfoRow> rows = Arrays.asList(stateRow,sourceRow , nameRow, emailRow, phoneRow, companyRow);
    // keys and vals become the two horizontal columns, labels then values; hor stacks one
    // baseline-aligned key/value pair per row and sits in the vertical group beside the stats
    // panel.
    GroupLayout.ParallelGroup keys = statusLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
    GroupLayout.ParallelGroup vals = statusLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
    GroupLayout.SequentialGroup hor = statusLayout.createSequentialGroup();
    for (InfoRow row : rows) {
      keys.addComponent(row.keyLabel);
      vals.addComponent(row.valueLabel);
      hor.addGroup(statusLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(row.keyLabel)
          .addComponent(row.valueLabel));
    }
    goOfflineButton = UiFactory.createButton(host, "Work offline");
    // Hides any earlier error, then asks the host for an offline seat lasting the spinner's value
    // in days.
    goOfflineButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        errorLabel.setVisible(false);
        callbacks.goOffline(((Integer) durationSpinner.getValue()).intValue(), ActivationPanel.this);
      }
    });
    JLabel seat = UiFactory.createStyledLabel(host, "Offline seat", true);
    JLabel durationLabel = UiFactory.createLabel(host, "duration");
    // The duration defaults to 7 days and is limited to 1 through 15 in steps of 1; the model
    // holds Integer values, so the cast in the listener holds.
    durationSpinner = new JSpinner(new SpinnerNumberModel(7, 1, 15, 1));
    durationSpinner.setMaximumSize(new Dimension(50, 14));
    JLabel daysLabel = UiFactory.createLabel(host, "days");
    goOnlineButton = UiFactory.createButton(host, "Go back online");
    goOnlineButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        errorLabel.setVisible(false);
        callbacks.goOnline(ActivationPanel.this);
      }
    });
    offlineInfoLabel = UiFactory.createLabel(host, "");
    offlineInfoLabel.setHorizontalAlignment(SwingConstants.LEADING);
    offlineInfoLabel.setBorder(new EmptyBorder(0, 0, 10, 0));

    JLabel info = UiFactory.createLinkLabel(host, "More info on offline seats");
    info.setForeground(host.getSecondaryTextColor());
    info.setFont(info.getFont().deriveFont(10f));
    info.addMouseListener(new RunOnClickAdapter(()->openOfflineDocs(callbacks)));

    offlineSeatComponents = Arrays.asList(seat, durationLabel, durationSpinner, daysLabel, goOfflineButton, info);
    onlineComponents = Arrays.asList(offlineInfoLabel, goOnlineButton, info);
    promptLabel = UiFactory.createStyledLabel(host, "", true);
    featureList = new FeatureListPanel(host, callbacks::openUrl);
    // Initial visibility depends only on whether the host allows offers; showLicense refines it
    // once a status arrives.
    featureList.setVisible(callbacks.allowsOffers());

    activateTrialButton = UiFactory.createBanner(host, "<html>Activate <b>JRebel for Android Enterprise</b> trial</html>");
    activateTrialButton.setVisible(callbacks.allowsOffers());
    // The trial banner and the free link both go through startActivation, with trial set to true
    // and false respectively.
    activateTrialButton.setOnClick(this::onActivateTrial);

    trialNoteLabel = UiFactory.createHintLabel(host, "You can continue using the Free version when your Enterprise trial ends.");
    trialNoteLabel.setVisible(callbacks.allowsOffers());
    trialNoteLabel.setBorder(new EmptyBorder(10,0,0,0));

    startFreeLabel = UiFactory.createLinkLabel(host, "Start using JRebel for Android Free");
    startFreeLabel.addMouseListener(new RunOnClickAdapter(this::onStartFree));

    buyButton = UiFactory.createBanner(host, "<html><b>Buy license</b></html>");
    buyButton.setMinimumSize(new Dimension(185, 50));
    buyButton.setMaximumSize(new Dimension(185, 50));
    buyButton.setVisible(callbacks.allowsOffers());
    buyButton.setOnClick(()->openBuyPage(callbacks));

    licenseButton = UiFactory.createBanner(host, "I have a license");
    licenseButton.setMinimumSize(new Dimension(185, 50));
    licenseButton.setMaximumSize(new Dimension(185, 50));
    licenseButton.setOnClick(callbacks::enterLicense);

    // Stays hidden until onError; each new request sent from this panel hides it again.
    errorLabel = UiFactory.createLabel(host, "");
    errorLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
    errorLabel.setIcon(host.getSuccessIcon());
    errorLabel.setForeground(host.getHighlightBorderColor());
    errorLabel.setVisible(false);

    progressLabel = UiFactory.createLabel(host, "Activation in progress...");
    progressLabel.setBorder(new EmptyBorder(15, 0, 18, 0));
    progressLabel.setVisible(false);

    statusLabel = UiFactory.createLabel(host, "");
    statusLabel.setVisible(false);
    JPanel stats = createStatsPanel(versionCount);
    // The info rows and the stats panel share the top line, with a stretchable gap of at most 300
    // between them; every other component sits below, either left aligned or centred.
    statusLayout.setHorizontalGroup(
        statusLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusLayout.createSequentialGroup()
                .addGroup(keys)
                .addGap(20)
                .addGroup(vals)
                .addGap(0, 0, 300)
                .addComponent(stats))
            .addComponent(offlineInfoLabel)
            .addGroup(statusLayout.createSequentialGroup()
                .addComponent(seat)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(durationLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(durationSpinner)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(daysLabel))
            .addGroup(statusLayout.createSequentialGroup()
                .addComponent(goOnlineButton)
                .addComponent(goOfflineButton)
                .addComponent(statusLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(info))
            .addComponent(promptLabel)
            .addComponent(featureList)
            .addGroup(GroupLayout.Alignment.CENTER, statusLayout.createSequentialGroup()
                .addComponent(buyButton)
                .addGap(20)
                .addComponent(licenseButton))
            .addComponent(errorLabel, GroupLayout.Alignment.CENTER)
            .addComponent(activateTrialButton, GroupLayout.Alignment.CENTER)
            .addComponent(startFreeLabel, GroupLayout.Alignment.CENTER)
            .addComponent(progressLabel, GroupLayout.Alignment.CENTER)
            .addComponent(trialNoteLabel, GroupLayout.Alignment.CENTER)
    );
    // Every component has to appear in both the horizontal and the vertical group for GroupLayout
    // to place it. Vertically, the rows and stats come side by side after a 20 gap, followed by
    // the offline controls, the prompt and features, the buy and license buttons, and then the
    // trial, free and progress lines.
    statusLayout.setVerticalGroup(
        statusLayout.createSequentialGroup()
            .addGap(20)
            .addGroup(statusLayout.createParallelGroup()
                    .addGroup(hor)
                    .addComponent(stats)
            )
            .addGap(30)
            .addComponent(offlineInfoLabel)
            .addGroup(statusLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(seat)
                .addComponent(durationLabel)
                .addComponent(durationSpinner)
                .addComponent(daysLabel))
            .addGroup(statusLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(goOnlineButton)
                .addComponent(goOfflineButton)
                .addComponent(statusLabel)
                .addComponent(info))
            .addComponent(promptLabel)
            .addGap(10)
            .addComponent(featureList)
            .addGap(30)
            .addGroup(statusLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(buyButton)
                .addComponent(licenseButton))
            .addComponent(errorLabel)
            .addComponent(activateTrialButton)
            .addGap(10)
            .addComponent(startFreeLabel)
            .addComponent(progressLabel)
            .addComponent(trialNoteLabel)
    );

    this.content = UiFactory.layoutLabeled(titleLabel, statusPane, 500);
  }

  @Override
  public void setBusy(boolean busy, Activator.ActivationMethod method) {
    // The offline duration can't change while any request is running.
    durationSpinner.setEnabled(!busy);
    if (method == Activator.ActivationMethod.LICENSESERVER_GO_OFFLINE) {
      goOfflineButton.setVisible(!busy);
      statusLabel.setVisible(busy);
      statusLabel.setText("Going offline...");
    } else if (method == Activator.ActivationMethod.LICENSESERVER_GO_ONLINE) {
      goOnlineButton.setVisible(!busy);
      statusLabel.setVisible(busy);
      statusLabel.setText("Going online...");
    } else {
        if (busy) {
          activateTrialButton.setVisible(false);
          startFreeLabel.setVisible(false);
        } else {
          activateTrialButton.setVisible(showActivateTrial);
          startFreeLabel.setVisible(showFreeOption);
        }
      progressLabel.setVisible(busy);
    }
  }

  /**
   * Refreshes the whole page from one status. The state row gets a colour-coded text chosen by
   * isActive, isOfflineSeat, isEnterprise and the server checks; when no branch applies, the row
   * keeps its previous text.
   */
  private void showLicense(LicenseStatus status) {
    titleLabel.setText(licenseLabel(status.getTypeLabel()));
    // getRGB packs alpha into the top byte, and the mask keeps only the RGB part: 0xFF2E7D32
    // becomes 0x2E7D32. The message formats receive that 24-bit value.
    int greenColor = host.getHoverColor().getRGB() & 0xFFFFFF;
    int redColor = host.getHighlightBorderColor().getRGB() & 0xFFFFFF;

    if (status.isActive()) {
      if (status.isOfflineSeat()) {
        stateRow.setValue(validStatus(greenColor));
      } else {
        stateRow.setValue(expiredStatus(redColor));
      }
    } else {
      if (status.isEnterprise()) {
        // The expiry date is formatted once and used by both the valid-until and expired-on texts.
        String dateline = UiFactory.dateFormat.print(status.getLicenseDetails());
        if (status.isOfflineSeat()) {
          stateRow.setValue(validUntil(greenColor, dateline));
        } else {
          stateRow.setValue(expiredOn(redColor, dateline));
        }
      } else {
        if (status.isOfflineSeat()) {
          stateRow.setValue(validStatus(greenColor));
        } else if (status.hasServerAddress()) {
          if (status.isServerOffline()) {
            stateRow.setValue(connectionFailedStatus(redColor));
          } else {
            stateRow.setValue(statusWithText(redColor, status.getServerMessage()));
          }
        }
      }
    }

    // Name, email and company values are cut to 45 characters, while phone and source are shown in
    // full. An empty value hides its row through InfoRow.setValue.
    nameRow.setValue(shortenText(status.getName()));
    emailRow.setValue(shortenText(status.getEmail()) );

    phoneRow.setValue(status.getPhone());
    companyRow.setValue(shortenText(status.getCompany()));
    sourceRow.setValue(status.getSourceName());
    if (status.isCompanyLicensed()) {
        companyRow.keyLabel.setText("Licensed to:");
    } else {
        companyRow.keyLabel.setText("Company:");
    }

    // Both offline groups are hidden first and at most one is shown again, so the shared info link
    // is visible only for managed licenses.
    setVisibleAll(offlineSeatComponents, false);
    setVisibleAll(onlineComponents, false);

    // A managed, active license shows the offline-seat text and the go-online button; a managed
    // license that is not active offers the duration spinner and the go-offline button.
    if (status.isManaged()) {
      if (status.isActive()) {
        String until = (status.isActive() ? UiFactory.dateTimeFormat : UiFactory.dateFormat).print(status.getLicenseDetails());
        String text;
        if (status.isOfflineSeat()) {
          text = offlineSeatValidUntil(greenColor, until);
        } else {
          text = offlineLeaseExpired(redColor, until);
        }
        offlineInfoLabel.setText(text);
        setVisibleAll(onlineComponents, true);
      } else {
        setVisibleAll(offlineSeatComponents, true);
      }
    }

    // The prompt and feature list appear only when offers are allowed and the license can be
    // bought or trialled; the wording depends on whether a trial is possible.
    boolean showPrompt = callbacks.allowsOffers() && (status.canPurchase() || status.canStartTrial());
    promptLabel.setVisible(showPrompt);
    if (showPrompt) {
      if (status.canStartTrial()) {
        promptLabel.setText("Want to try awesome features like:");
      } else {
        promptLabel.setText("Want to continue using awesome features like:");
      }
    }
    featureList.setVisible(showPrompt);

    // The license button depends only on canPurchase, while the buy and trial controls also need
    // offers to be allowed.
    buyButton.setVisible(callbacks.allowsOffers() && status.canPurchase());
    licenseButton.setVisible(status.canPurchase());
    showActivateTrial = status.canStartTrial();
    activateTrialButton.setVisible(callbacks.allowsOffers() && showActivateTrial);

    trialNoteLabel.setVisible(callbacks.allowsOffers() && status.canStartTrial());
    // Saving canContinueFree, like canStartTrial above, is what lets setBusy put these controls
    // back after a request.
    showFreeOption = status.canContinueFree();
    startFreeLabel.setVisible(showFreeOption);
  }

  /**
   * Builds a request from the saved state plus the trial flag, clears any shown error and hands
   * the request to the host with this panel as its error callback.
   */
  private void startActivation(boolean trial) {
    ActivationData fields = new ActivationData(
        trial,
        currentState.activationUrl,
        currentState.userEmail,
        currentState.licenseType,
        currentState.licensee,
        currentState.serverUrl);
    errorLabel.setVisible(false);
    callbacks.activate(fields, this);
  }

  @Override
  public void setStatus(ActivationStatus status) {
    showLicense(status.getLicenseStatus());
    ResolvedLicense data = status.getResolvedLicense();
    this.currentState = new ActivationData(data.getActivationUrl(),
        data.getUserEmail(),
        data.getLicenseType(),
        data.getLicensee(),
        data.getLicenseServerUrl()
    );
  }

  /**
   * A 50-character value becomes its first 42 characters plus "...", 45 characters in all. Null
   * and values of 45 or fewer characters pass through unchanged.
   */
  private String shortenText(String value) {
    if (value != null && value.length() > 45) {
      return value.substring(0, 42) + "...";
    } else {
      return value;
    }
  }

  private static void setVisibleAll(List<JComponent> list, boolean visible) {
    for (JComponent row : list) {
      row.setVisible(visible);
    }
  }

  @Override
  public JComponent getComponent() {
    return content;
  }

  /**
   * Puts the given count, large, bold and in the hover colour, above three 12-point captions, all
   * centred in a vertical box inside a theme border with 10/15 padding.
   */
  private JPanel createStatsPanel(int total) {
    JPanel stats = new JPanel();
    stats.setLayout(new BoxLayout(stats, BoxLayout.Y_AXIS));

    JLabel totalLabel = new JLabel(String.valueOf(total));
    totalLabel.setForeground(host.getHoverColor());
    totalLabel.setFont(totalLabel.getFont().deriveFont(Font.BOLD, 20f));
    totalLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

    JLabel applicationsLabel = UiFactory.createLabel(host, "application");
    applicationsLabel.setFont(applicationsLabel.getFont().deriveFont(12f));
    applicationsLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

    JLabel installedLabel = UiFactory.createLabel(host, "installs");
    installedLabel.setFont(installedLabel.getFont().deriveFont(12f));
    installedLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    JLabel updateLabel = UiFactory.createLabel(host, "skipped");
    updateLabel.setFont(updateLabel.getFont().deriveFont(12f));
    updateLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

    stats.add(totalLabel);
    stats.add(applicationsLabel);
    stats.add(installedLabel);
    stats.add(updateLabel);
    stats.setBorder(BorderFactory.createCompoundBorder(
        host.createBorder(host.getInverseTextColor(), 1, 4),
        BorderFactory.createEmptyBorder(10, 15, 10, 15)));

    return stats;
  }

  @Override
  public void onError(ActivationException e) {
    errorLabel.setVisible(true);
    errorLabel.setText(e.getMessage());
  }

  /**
   * Pairs a key label (the key text plus a colon) with a value label; both get 5 pixels of top
   * padding so the two columns line up.
   */
  class InfoRow {
    private JLabel keyLabel;
    private JLabel valueLabel;

    private InfoRow(String key) {
      keyLabel = UiFactory.createLabel(host, key + ":");
      valueLabel = UiFactory.createLabel(host, "");
      valueLabel.setHorizontalAlignment(SwingConstants.LEADING);
      valueLabel.setVerticalAlignment(SwingConstants.TOP);
      keyLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
      valueLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
    }

    // An empty value hides the whole row.
    public void setValue(String text) {
      valueLabel.setText(text);
      if (StringUtils.isEmpty(text)) {
        valueLabel.setVisible(false);
        keyLabel.setVisible(false);
      }
    }
  }

  /**
   * Opens the purchase page through the host.
   */
  private static void openBuyPage(ActivationHost callbacks) {
    callbacks.openUrl("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio");
  }

  private void onStartFree() {
    startActivation(false);
  }

  private void onActivateTrial() {
    startActivation(true);
  }

  /**
   * Opens the offline-seat documentation through the host.
   */
  private static void openOfflineDocs(ActivationHost callbacks) {
    callbacks.openUrl("http://manuals.vendor.example/license-server/configuration/client-configuration.html#offline-seats");
  }

}
