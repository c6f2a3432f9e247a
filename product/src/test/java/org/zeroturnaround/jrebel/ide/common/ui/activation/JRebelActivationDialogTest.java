package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.licenseserver.LicenseServerStandIn;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/** The activation dialog as an IDE opens it on its licence tab, with the licensing client behind its controller. */
class JRebelActivationDialogTest {

  private final AtomicInteger sent = new AtomicInteger();
  private JRebelActivationDialog dialog;

  /** The IDE's part: hands what the user entered to the licensing and the result back to the dialog. */
  private final JRebelActivationDialog.Controller controller = new JRebelActivationDialog.Controller() {
    @Override
    public JRebelLicenseActivationPanel.Data getInitialData() {
      return new InitialDataProvider(PreferencesWrapper.getInstance(), JRebelConfiguration.getDefault()).getInitialData();
    }

    @Override
    public void onButtonActivate(JRebelLicenseActivationPanel panel, JRebelLicenseActivationPanel.Data data) {
      sent.incrementAndGet();
      new Thread(() -> dialog.setLicensingStatus(JRebelLicensing.getInstance().activateLicenseToken(data.serverUrl, data.userEmail))).start();
    }

    @Override
    public void onButtonActivate(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData data) {
      sent.incrementAndGet();
    }

    @Override
    public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String activationCode) {
      sent.incrementAndGet();
    }

    @Override
    public void onJRebelConfigurationButtonClick() {
    }
  };

  @Test
  void emptyOrMalformedFieldIsCaughtAndTheLicenceServersRefusalIsShown() throws Exception {
    waitForLicensingStatus();
    HttpServer server = LicenseServerStandIn.start(0);
    try {
      SwingUtilities.invokeLater(() -> {
        dialog = new JRebelActivationDialog(null, controller, 1);
        dialog.showDialog();
      });
      assertTrue(waitFor(() -> dialog != null && dialog.isShowing()));
      JRebelLicenseActivationPanel[] panel = new JRebelLicenseActivationPanel[1];
      onEdt(() -> {
        JTabbedPane tabs = find(dialog.getContentPane(), JTabbedPane.class).get(0);
        panel[0] = (JRebelLicenseActivationPanel) tabs.getSelectedComponent();
        find(panel[0], JRadioButton.class).get(0).doClick();
        find(panel[0], JTextField.class).get(0).setText("");
        activate();
      });
      assertTrue(panel[0].getMessageLabel().getText().contains("Please provide the license server URL"));
      assertEquals(0, sent.get());
      onEdt(() -> {
        find(panel[0], JTextField.class).get(0).setText("license-server:8080");
        activate();
      });
      assertTrue(panel[0].getMessageLabel().getText().contains("is not valid"));
      assertEquals(0, sent.get());

      onEdt(() -> {
        find(panel[0], JTextField.class).get(0).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/" + UUID.randomUUID());
        find(panel[0], JTextField.class).get(1).setText("dev@example.com");
        activate();
      });
      assertEquals(1, sent.get());
      assertTrue(waitFor(() -> !panel[0].getMessageLabel().getText().contains("Activating")), panel[0].getMessageLabel().getText());
      assertTrue(panel[0].getMessageLabel().isVisible());
      assertFalse(panel[0].getMessageLabel().getText().replaceAll("<[^>]*>", "").trim().isEmpty());
    } finally {
      server.stop(0);
      SwingUtilities.invokeAndWait(() -> dialog.dispose());
    }
  }

  private void activate() {
    for (ActivationPanelButton button : find(dialog.getContentPane(), ActivationPanelButton.class)) {
      if ("Activate JRebel".equals(button.getText())) button.doClick();
    }
  }
}
