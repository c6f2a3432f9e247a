/*
 * Fills a tabbed pane with two activation tabs, a license tab and a trial tab, and rebuilds them
 * whenever the licensing status changes. createPanelsFromState chooses each tab's panel from the
 * status flags and the trial info. showActivationResult rebuilds the tabs after an activation
 * attempt, or shows the error on the current panel. Status updates come through
 * onLoadLicensingStatus and setActivationLicenseStatus: they pass the status to the change
 * tracker, store it, then queue UI work through SwingUtils.safeSwingOperation. Whenever the
 * selection changes or tabs are rebuilt, onPanelChanged notifies the selected panel through
 * onPanelDisplayed.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  private static final String HAVE_LICENSE_LABEL = "Team evaluation or commercial license";

  private static final String TRY_JREBEL_LABEL = "Individual trial";

  private final JTabbedPane tabbedPanel;

  /**
   * Written by the public setters and read by the UI work they queue; volatile makes the latest
   * write visible to that work whichever thread runs it.
   */
  private volatile LicensingStatus licensingStatus;

  private final LicenseChangeTracker licenseTracker;

  private final ActivationPanelButtonManager buttonManager;

  private final JRebelActivationDialog.Controller dialogController;

  private final TrialInfo trialInfo;

  public TabsController(
      @NotNull final JTabbedPane tabbedPanel,
      @NotNull final ActivationPanelButtonManager buttonManager,
      @NotNull final JRebelActivationDialog.Controller dialogController,
      @NotNull final LicensingStatus lastLicensingStatus,
      final TrialInfo trialInfo
  ) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;
    this.licensingStatus = lastLicensingStatus;
    this.trialInfo = trialInfo;
    // Created before createPanelsFromState, because the confirmation panels built there receive
    // the tracker through getLicenseTracker.
    this.licenseTracker = new LicenseChangeTracker(licensingStatus);
    createPanelsFromState();
    onPanelChanged();
    tabbedPanel.addChangeListener(e -> onPanelChanged());
  }

  private void createPanelsFromState() {

    // Every rebuild discards the old panels and creates new instances, so nothing entered in the
    // old panels is carried over.
    tabbedPanel.removeAll();

    // A non-evaluation license that is valid or expired gets only the license tab. Evaluation or
    // unlicensed states get both tabs, with the trial tab chosen below.
    if ((licensingStatus.isExpired() || licensingStatus.isValid()) && !licensingStatus.isEvaluation()) {
      // create only the "Have a license"-panel
      tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
    } else {

      if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
        // this is a trial license
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));

      } else if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()) {

        // Trial expired
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        // The confirmation panel here gets a new status with no license and a fixed "Trial License
        // expired." message, not the current status.
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(dialogController, new LicensingStatus(null, new LicensingMessage("Trial License expired.")), buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));

      } else {

        // Trial not yet expired, but no license has been activated/installed yet
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());

      }
    }

    setSelectedTabForIndex(0);
  }

  /**
   * Online trial activation when the trial registration API is available, offline otherwise.
   */
  private AbstractActivationPanel createTrialActivationPanel() {
    if (trialInfo.isTrialRegistrationAPIAvailable()) {
      return new JRebelTrialOnlineActivationPanel(dialogController, buttonManager);
    } else {
      return new JRebelTrialOfflineActivationPanel(dialogController, buttonManager);
    }

  }

  private void setSelectedTabForIndex(final int index) {
    // Clamps the index to existing tabs: -1 from indexOfTab becomes 0, and index 1 with a single
    // tab becomes 0.
    final int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));
    // Enabling first matters because showActivationResult can leave tab 1 disabled.
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  private void switchToTeamEvalPanel() {
    // Passed as the confirmation panels' callback to return the user to the license-entry tab.
    setSelectedTabForIndex(tabbedPanel.indexOfTab(HAVE_LICENSE_LABEL));
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    // The cast holds because every tab added in this class is an AbstractActivationPanel subclass.
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    final AbstractActivationPanel panel = currentActivationPanel();
    // Nothing is selected when the pane has no tabs.
    if (panel == null) {
      return;
    }
    panel.onPanelDisplayed();
  }

  public void showMessage(final ActivationPanelMessage message) {
    // The panel is looked up when the queued work runs, not when showMessage is called.
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(message));
  }

  public void onLoadLicensingStatus(final LicensingStatus newLicensingStatus) {

    // The tracker compares against its initial status, so the order relative to the field write
    // does not change its result.
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    this.licensingStatus = newLicensingStatus;

    SwingUtils.safeSwingOperation(() -> {
      createPanelsFromState();
      onPanelChanged();
    });
  }

  public void setActivationLicenseStatus(final LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    this.licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(this::showActivationResult);
  }

  final void showActivationResult() {
    final AbstractActivationPanel currentPanel = currentActivationPanel();
    log.info("showActivationResult {}", licensingStatus);

    if (licensingStatus.hasError()) {

      // This ugly piece of code is ugly, as this is triggered by returned JSON from JRebel.
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4")) {
        // The license we was entering was actually a trial license. In this case, switch to the
        // other panel for a confirming message.
        tabbedPanel.removeAll();
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
        // This clears the message on the panel selected right after the rebuild, before tab 1 is
        // selected.
        currentActivationPanel().clearMessage();
        setSelectedTabForIndex(1);
      } else {
        // Show error message, for now fully convinced the error is in relation to entering the license key
        final ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        // currentPanel was captured before any change, so the error appears on the panel where the
        // key was entered.
        currentPanel.showMessage(message);
      }

    } else {

      log.info("updating panel");

      // Clears the old panel's message before removeAll discards it.
      currentPanel.clearMessage();

      final boolean isTrial = licensingStatus.isEvaluation();

      log.trace("TabsController.showConfirmationPanel()");
      tabbedPanel.removeAll();
      if (isTrial) {
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
        setSelectedTabForIndex(1);
      } else {
        // After a non-trial activation, the license tab shows the confirmation. The trial tab is
        // still built but disabled, so no trial can be started.
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
        tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());
        tabbedPanel.setEnabledAt(1, false);
        setSelectedTabForIndex(0);
      }
      onPanelChanged();

    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }
}
