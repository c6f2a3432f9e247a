/*
 * Builds and rebuilds the tabs of a license activation dialog from the current licensing status
 * and trial state. The constructor fills the tabbed pane, tells the selected panel it is shown,
 * and then listens for tab changes to repeat that notice. New statuses arrive through
 * onLoadLicensingStatus, which rebuilds every tab, or setActivationLicenseStatus, which shows the
 * outcome of an activation attempt. Both first pass the status to the shared change tracker, then
 * store it and run the pane changes through SwingUtils.safeSwingOperation. Each rebuild removes
 * all tabs before adding new ones, so tab indexes restart at 0.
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

  private static final String HAVE_LICENSE_LABEL = "I already have a license";

  private static final String TRY_JREBEL_LABEL = "Try JRebel for FREE";

  private final JTabbedPane tabbedPanel;
  /**
   * Volatile because the update methods write it and the code they hand to safeSwingOperation
   * reads it.
   */
  private volatile LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;
  private final ActivationPanelButtonManager buttonManager;
  private final JRebelActivationDialog.Controller dialogController;
  private final TrialInfo trialInfo;
  /**
   * A value of -1 selects the first tab; any other value is clamped by setSelectedTabForIndex.
   */
  private final int forceTabIndex;

  public TabsController(@NotNull JTabbedPane tabbedPanel,
                        @NotNull ActivationPanelButtonManager buttonManager,
                        @NotNull JRebelActivationDialog.Controller dialogController,
                        @NotNull LicensingStatus lastLicensingStatus,
                        TrialInfo trialInfo,
                        int forceTabIndex) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;
    this.forceTabIndex = forceTabIndex;
    this.licensingStatus = lastLicensingStatus;
    this.trialInfo = trialInfo;
    // The tracker keeps the status given here as the baseline that later statuses are compared to.
    this.licenseTracker = new LicenseChangeTracker(this.licensingStatus);

    createPanelsFromState();
    onPanelChanged();

    // The listener is added after the first build, so that build's tab additions do not call
    // onPanelDisplayed again.
    tabbedPanel.addChangeListener(e -> onPanelChanged());
  }

  /**
   * Initialize activation dialog panels
   * depending on current licensing status and trial state
   */
  private void createPanelsFromState() {
    tabbedPanel.removeAll();
    // A non-evaluation license that is valid or expired gets only the license tab, so
    // forceTabIndex 1 is clamped to 0.
    if ((licensingStatus.isExpired() || licensingStatus.isValid()) && !licensingStatus.isEvaluation()) {
      tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
    } else {
      // A valid evaluation license shows its confirmation panel first; that panel's callback moves
      // the user to the license tab.
      if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(licensingStatus, buttonManager, getLicenseTracker(), e -> {
          switchToSecondPanel();
        }));
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      } else if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(new LicensingStatus(null, new LicensingMessage("Trial License expired.")), buttonManager, getLicenseTracker(), e -> {
          switchToSecondPanel();
        }));
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      } else {
        // With no usable trial or license, the first tab offers trial registration, online or
        // offline.
        tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      }
    }

    setSelectedTabForIndex(forceTabIndex == -1 ? 0 : forceTabIndex);
  }

  private AbstractActivationPanel createTrialActivationPanel() {
    if (trialInfo.isTrialRegistrationAPIAvailable()) {
      return new JRebelTrialOnlineActivationPanel(dialogController, buttonManager);
    }
    return new JRebelTrialOfflineActivationPanel(dialogController, buttonManager);
  }

  private void setSelectedTabForIndex(int index) {
    // Clamps into the tab range: with 2 tabs, index 5 gives min(1, 5) = 1 and index -3 gives 0.
    int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));
    // Enables the tab first, since showActivationResult may have disabled tab 0.
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  public void switchToSecondPanel() {
    // Index 1 is clamped to 0 when the pane holds a single tab.
    setSelectedTabForIndex(1);
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    return (AbstractActivationPanel)tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    AbstractActivationPanel panel = currentActivationPanel();
    // Null when no tab is selected.
    if (panel == null) {
      return;
    }
    panel.onPanelDisplayed();
  }

  public void showMessage(ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(message));
  }

  public void onLoadLicensingStatus(LicensingStatus newLicensingStatus) {
    // Compared before the field is overwritten, while the tracker still sees the old status as
    // current.
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);

    this.licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(() -> {
      createPanelsFromState();
      onPanelChanged();
    });
  }

  public void setActivationLicenseStatus(LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);

    this.licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(this::showActivationResult);
  }

  /**
   * Runs with the status just stored by setActivationLicenseStatus and rebuilds the tabs unless
   * the error is shown in place.
   */
  final void showActivationResult() {
    AbstractActivationPanel currentPanel = currentActivationPanel();
    log.debug("showActivationResult {}", licensingStatus);

    if (licensingStatus.hasError()) {
      // An error whose text holds this marker swaps the tabs for a confirmation panel that shows
      // the error status.
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4")) {
        tabbedPanel.removeAll();
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(licensingStatus, buttonManager, getLicenseTracker(), e -> {
          switchToSecondPanel();
        }));
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        onPanelChanged();
      } else {
        // Any other error is shown on the panel that is open now, leaving the tabs unchanged.
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        currentPanel.showMessage(message);
      }
    } else {
      log.debug("updating panel");
      // Cleared before removeAll, because currentPanel is no longer in the pane after that call.
      currentPanel.clearMessage();
      final boolean isTrial = licensingStatus.isEvaluation();

      log.trace("TabsController.showConfirmationPanel()");

      tabbedPanel.removeAll();
      // An evaluation result puts its confirmation panel in tab 0 and selects it.
      if (isTrial) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(licensingStatus, buttonManager, getLicenseTracker(), e -> {
          switchToSecondPanel();
        }));
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
        setSelectedTabForIndex(0);
      } else {
        // A full license result disables the trial tab and selects the confirmation panel in tab
        // 1.
        tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());
        tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseConfirmationPanel(licensingStatus, buttonManager, getLicenseTracker(), e -> {
          switchToSecondPanel();
        }));
        tabbedPanel.setEnabledAt(0, false);
        setSelectedTabForIndex(1);
      }
      // Called directly so the new panel's onPanelDisplayed runs even when the selected index did
      // not change.
      onPanelChanged();
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }
}
