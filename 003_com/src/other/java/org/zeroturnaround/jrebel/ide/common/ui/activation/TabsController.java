/*
 * Keeps the activation dialog's JTabbedPane in step with the latest LicensingStatus by discarding
 * and rebuilding its tabs. The constructor builds the tabs once from the initial status. Later,
 * onLoadLicensingStatus and setActivationLicenseStatus each report the new status to the shared
 * LicenseChangeTracker, store it in the volatile field, and hand the rebuild to
 * SwingUtils.safeSwingOperation. Whenever the selected tab changes, and after each rebuild,
 * onPanelChanged calls onPanelDisplayed on the selected panel.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Class creates/deletes/switches tabs:
 *   - Team evaluation or commercial license
 *   - Individual trial (online/offline)
 *   - Confirmation tab
 */
public class TabsController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  /**
   * These titles are used both when adding tabs and by indexOfTab in switchToTeamEvalPanel, so
   * each title must match exactly.
   */
  private static final String HAVE_LICENSE_LABEL = "Team evaluation or commercial license";
  private static final String TRY_JREBEL_LABEL = "Individual trial";

  private final JTabbedPane tabbedPanel;

  /**
   * Volatile because the public update methods write this field on the caller's thread, while the
   * deferred Swing lambdas read it.
   */
  private volatile LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;
  private final ActivationPanelButtonManager buttonManager;
  private final JRebelActivationDialog.Controller dialogController;

  private final TrialInfo trialInfo;

  public TabsController(@NotNull JTabbedPane tabbedPanel, @NotNull ActivationPanelButtonManager buttonManager,
      @NotNull JRebelActivationDialog.Controller dialogController, @NotNull LicensingStatus lastLicensingStatus,
      TrialInfo trialInfo) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;
    this.licensingStatus = lastLicensingStatus;
    this.trialInfo = trialInfo;
    // The tracker keeps the constructor's status as the baseline that later statuses are compared
    // against.
    this.licenseTracker = new LicenseChangeTracker(licensingStatus);
    createPanelsFromState();
    // The change listener is registered only after this call, so the first selected panel is
    // notified here and not by the listener.
    onPanelChanged();
    // listener for switching panels
    tabbedPanel.addChangeListener(e -> onPanelChanged());
  }

  /**
   * Panels creation.
   */
  private void createPanelsFromState() {
    tabbedPanel.removeAll();
    
    // Chooses one of four layouts. A valid or expired non-evaluation licence gets only the licence
    // tab. A valid trial shows a confirmation panel in the trial tab. An expired trial footprint
    // shows a confirmation panel built from a status with no license and a fixed message. Every
    // other case offers trial activation.
    if ((licensingStatus.isExpired() || licensingStatus.isValid()) && !licensingStatus.isEvaluation()) {
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
    } else if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
      //active trial
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      tabbedPanel.addTab(
        TRY_JREBEL_LABEL,
        new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
    } else if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()){
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      tabbedPanel.addTab(
        TRY_JREBEL_LABEL,
        new JRebelLicenseConfirmationPanel(dialogController, new LicensingStatus(null, new LicensingMessage("Trial License expired.")), buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
    } else {
      // not activated and no expired trial
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      tabbedPanel.addTab(
        TRY_JREBEL_LABEL,
        createTrialActivationPanel());
    }
    // Always starts on index 0, which is the licence tab in every branch.
    setSelectedTabForIndex(0);
  }

  private AbstractActivationPanel createTrialActivationPanel() {
    if(trialInfo.isTrialRegistrationAPIAvailable()){
      return new JRebelTrialOnlineActivationPanel(dialogController, buttonManager);
    }else{
      return new JRebelTrialOfflineActivationPanel(dialogController, buttonManager);
    }
  }

  private void setSelectedTabForIndex(int tabIndex) {
    // Clamps the index into the valid tab range. indexOfTab returning -1 becomes 0, and 5 with two
    // tabs becomes 1.
    final int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, tabIndex));
    // Re-enables the target tab, because showConfirmationPanel may have disabled index 1.
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  private void switchToTeamEvalPanel() {
    setSelectedTabForIndex(tabbedPanel.indexOfTab(HAVE_LICENSE_LABEL));
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    // The cast assumes every tab component is an AbstractActivationPanel. The result is null when
    // no tab is selected.
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  /**
   * Common notifications
   */
  private void onPanelChanged() {
    final AbstractActivationPanel panel = currentActivationPanel();
    if (panel == null) return;
    panel.onPanelDisplayed();
  }

  /**
   * Show message on current panel
   */
  public void showMessage(ActivationPanelMessage msg) {
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(msg));
  }

  /**
   * Tracks license status and creates panels in the GUI thread
   */
  public void onLoadLicensingStatus(LicensingStatus licensingStatus) {
    // The new status is compared with the baseline before the field is overwritten.
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);
    this.licensingStatus = licensingStatus;
    SwingUtils.safeSwingOperation(() -> {
      createPanelsFromState();
      onPanelChanged();
    });
  }

  /**
   * Tracks license status for detecting changes, shows activation result
   */
  public void setActivationLicenseStatus(LicensingStatus licensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);
    this.licensingStatus = licensingStatus;
    SwingUtils.safeSwingOperation(TabsController.this::showActivationResult);
  }

  /**
   * Result of activation.
   * Must always be called in the AWT dispatch thread.
   */
  final void showActivationResult() {
    AbstractActivationPanel currentPanel = currentActivationPanel();
    log.debug("showActivationResult {}", licensingStatus);
    
    if (licensingStatus.hasError()) {
      // Only an error text containing the literal fragment "status":-4 causes a rebuild into
      // licence and trial-confirmation tabs. No selection is set explicitly in that case.
      if(licensingStatus.errorMessage.getText().contains("\"status\":-4")){
        tabbedPanel.removeAll();
        tabbedPanel.addTab(
          HAVE_LICENSE_LABEL,
          new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        tabbedPanel.addTab(
          TRY_JREBEL_LABEL,
          new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
        onPanelChanged();
      }else{
        // Any other error is shown on the current panel, and the tabs are left unchanged.
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        currentPanel.showMessage(message);
      }
    } else {
      log.debug("updating panel");
      // Clears any earlier error before the tabs are replaced.
      currentPanel.clearMessage();

      boolean isTrial = licensingStatus.isEvaluation();
      showConfirmationPanel(isTrial);
    }
  }

  private void showConfirmationPanel(boolean trial) {
    log.trace("TabsController.showConfirmationPanel()");
    tabbedPanel.removeAll();
    // For a trial, the confirmation panel goes in the trial tab, which is then selected.
    if (trial) {
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      tabbedPanel.addTab(
        TRY_JREBEL_LABEL,
        new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
      setSelectedTabForIndex(1);
    } else {
      tabbedPanel.addTab(
        HAVE_LICENSE_LABEL,
        new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), e -> switchToTeamEvalPanel()));
      tabbedPanel.addTab(
        TRY_JREBEL_LABEL,
        createTrialActivationPanel());
      // For a non-trial licence, the trial tab stays visible but disabled.
      // setSelectedTabForIndex(0) re-enables only index 0.
      tabbedPanel.setEnabledAt(1, false);
      setSelectedTabForIndex(0);
    }
    // Called explicitly so the newly selected panel is notified even if the listener does not fire
    // for it.
    onPanelChanged();
  }

  /**
   * The same tracker instance is passed to every confirmation panel.
   */
  public LicenseChangeTracker getLicenseTracker() {
    return this.licenseTracker;
  }

}
