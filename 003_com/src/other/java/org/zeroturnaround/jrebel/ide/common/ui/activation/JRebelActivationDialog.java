/*
 * Builds a modal, non-resizable activation dialog holding a tabbed panel and a right-aligned row
 * of three buttons. The constructor wires a TabsController to the tabs, a shared
 * ActivationPanelButtonManager, the caller's Controller, the last known licensing status and live
 * trial info. If that status is still loading, it registers a one-time Watcher callback so the
 * tabs update when the real status arrives. setLicensingStatus pushes a new status through the
 * same controller method.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;

public class JRebelActivationDialog extends JRAbstractDialog {
    private static final String TITLE_LABEL = "Activate JRebel";
    private static final long serialVersionUID = 8540167344407453921L;
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

    private final TabsController tabsController;

    protected JTabbedPane tabbedPanel;

    public JRebelActivationDialog(Frame parent, @NotNull Controller controller) {
        super(parent);
        // initComponents must run first because it creates tabbedPanel, which TabsController and
        // the border setup below depend on.
        initComponents();
        setResizable(false);

        final ActivationPanelButtonManager buttonManager = new ActivationPanelButtonManager();
        final LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
        tabsController = new TabsController(tabbedPanel, buttonManager, controller, licenseStatus,
                LiveTrialInfo.createTrialInfo());
        tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        add(tabbedPanel);
        setTitle(TITLE_LABEL);
        add(createButtonPanel(buttonManager), BorderLayout.SOUTH);

        // When the status is already final, no listener is registered and the tabs keep the status
        // passed to the controller above.
        if (licenseStatus.isLoading()) {
            Watcher.listenForRealLicenseStatusOnce(tabsController::setActivationLicenseStatus);
        }
    }

    /**
     * Packs again so that the tab content added by TabsController is sized, then centers the
     * window on screen. Because the dialog is application-modal, setVisible blocks until it
     * closes.
     */
    public void showDialog() {
        pack();
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
            }
        });
        setVisible(true);
    }

    public void setLicensingStatus(LicensingStatus licensingStatus) {
        tabsController.setActivationLicenseStatus(licensingStatus);
    }

    private static JPanel createButtonPanel(ActivationPanelButtonManager buttonManager) {
        final FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.RIGHT);
        final JPanel buttonPanel = new JPanel(layout);
        // Adding order sets left-to-right placement: secondary, then close, with the primary
        // button at the right edge.
        buttonPanel.add(buttonManager.secondaryButton);
        buttonPanel.add(buttonManager.closeButton);
        buttonPanel.add(buttonManager.primaryButton);
        return buttonPanel;
    }

    @Override
    public void onESCKeyPressing(ActionEvent e) {
        // ESC only hides the dialog; it does not go through the dispose-on-close path used when
        // the window is closed.
        setVisible(false);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        tabbedPanel = new javax.swing.JTabbedPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        getContentPane().add(tabbedPanel, java.awt.BorderLayout.CENTER);

        pack();
    }


    /**
     * Merges the callbacks of the three activation panels with close handling, so one
     * implementation serves every tab.
     */
    public interface Controller
            extends JRebelTrialOnlineActivationPanel.Controller,
            JRebelTrialOfflineActivationPanel.Controller,
            JRebelLicenseActivationPanel.Controller {

        void onCloseClick();

        void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker);

    }
}
