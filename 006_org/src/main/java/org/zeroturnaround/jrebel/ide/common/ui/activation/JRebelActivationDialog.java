/*
 * Modal dialog that hosts license activation tabs above a row of buttons. The constructor builds
 * the tab pane and picks standalone or IDE button behaviour from the product setting. It then
 * hands the tabs, buttons, controller, last known licensing status and trial info to
 * TabsController. If that status is still loading, the constructor subscribes once for the real
 * status; later changes reach the tabs through setLicensingStatus.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;

public class JRebelActivationDialog extends JRAbstractDialog {

  private static final String TITLE_LABEL = "Activate JRebel";

  private static final long serialVersionUID = 8540167344407453921L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

  private final TabsController tabsController;
  private final ActivationPanelButtonManager buttonManager;

  protected JTabbedPane tabbedPanel;

  public JRebelActivationDialog(Frame parent, @NotNull Controller controller) {
    this(parent, controller, -1);
  }

  public JRebelActivationDialog(Frame parent, @NotNull Controller controller, int forceTabIndex) {
    super(parent);
    // Must run first because it creates tabbedPanel, which TabsController and the border setup
    // below use.
    initComponents();
    setResizable(false);

    boolean isStandalone = Product.STANDALONE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
    this.buttonManager = createButtonManager(controller, isStandalone);

    LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
    this.tabsController = new TabsController(
        tabbedPanel, buttonManager, controller, licenseStatus, LiveTrialInfo.createTrialInfo(), forceTabIndex);

    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    add(tabbedPanel);
    setTitle(TITLE_LABEL);
    add(createButtonPanel(buttonManager), BorderLayout.SOUTH);
    // Watcher calls the tab controller once the real status arrives, so tabs built from a loading
    // status get updated.
    if (licenseStatus.isLoading()) {
      Watcher.listenForRealLicenseStatusOnce(tabsController::onLoadLicensingStatus);
    }
  }

  private ActivationPanelButtonManager createButtonManager(@NotNull Controller controller, boolean isStandalone) {
    if (isStandalone) {
      // Both close listeners dispose the dialog; only the IDE variant also opens the
      // configuration.
      return ActivationPanelButtonManager.createForStandalone(e -> dispose());
    } else {
      return ActivationPanelButtonManager.createForIDE(createOpenConfigurationCloseButtonListener(controller), e -> dispose());
    }
  }

  private ActionListener createOpenConfigurationCloseButtonListener(Controller controller) {
    return e -> {
      // Records that startup settings were visited, asks the controller to open the configuration,
      // then closes this dialog.
      PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
      controller.onJRebelConfigurationButtonClick();
      dispose();
    };
  }

  public void showDialog() {
    pack();
    // A null component centres the dialog on the screen.
    setLocationRelativeTo(null);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        super.windowClosed(e);
      }
    });
    // The dialog is application modal, so this call blocks until the dialog is closed.
    setVisible(true);
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setActivationLicenseStatus(licensingStatus);
  }

  private static JPanel createButtonPanel(ActivationPanelButtonManager buttonManager) {
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    JPanel buttonPanel = new JPanel(flowLayout);

    // Added in this order to a right-aligned FlowLayout, so the primary button sits at the far
    // right.
    buttonPanel.add(buttonManager.secondaryButton);
    buttonPanel.add(buttonManager.closeButton);
    buttonPanel.add(buttonManager.primaryButton);

    return buttonPanel;
  }

  @Override
  public void onESCKeyPressing(ActionEvent e) {
    // Escape only hides the dialog; unlike the window close operation and the close listeners, it
    // does not dispose it.
    setVisible(false);
  }

  private void initComponents() {
    this.tabbedPanel = new JTabbedPane();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setResizable(false);

    getContentPane().add(tabbedPanel, BorderLayout.CENTER);

    pack();
  }

  /**
   * Combines the callbacks of the online trial, offline trial and license panels with the
   * configuration button callback, so the dialog needs only one controller.
   */
  public interface Controller extends JRebelTrialOnlineActivationPanel.Controller, JRebelTrialOfflineActivationPanel.Controller,
      JRebelLicenseActivationPanel.Controller {

    void onJRebelConfigurationButtonClick();
  }
}
