package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

/** The licence section of the IDE settings: the status the licensing has, and the offline seat of a licence server licence. */
class LicenseDataPanelTest {

  private final List<Integer> opened = new ArrayList<>();
  private LicensingStatus previous;
  private LicenseDataPanel panel;

  /** Opens the panel on the given status once the licensing's own first status is in (the watcher then polls hourly). */
  private void open(LicensingStatus status) throws Exception {
    waitForLicensingStatus();
    assertTrue(waitFor(() -> LicenseDataPanel.CURRENT_EXECUTING.get() == null));
    previous = Watcher.getLastLicensingStatus();
    Watcher.gotSomeLicensingStatus(status);
    onEdt(() -> {
      panel = new LicenseDataPanel();
      panel.setController(opened::add);
    });
  }

  @AfterEach
  void close() {
    panel.dispose();
    Watcher.gotSomeLicensingStatus(previous);
  }

  @Test
  void refusedLicenceIsShownAndActivateNowOpensTheActivationDialog() throws Exception {
    open(new LicensingStatus(null, new LicensingMessage("No valid JRebel license found.")));
    assertTrue(waitFor(() -> !find(panel, JHyperLabel.class).isEmpty()));
    onEdt(() -> {
      JHyperLabel activate = find(panel, JHyperLabel.class).get(0);
      activate.getMouseListeners()[0].mouseClicked(new MouseEvent(activate, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    });
    assertEquals(List.of(0), opened);
  }

  @Test
  void offlineSeatWithNoLicenceServerIsRefused() throws Exception {
    Calendar nextYear = Calendar.getInstance();
    nextYear.add(Calendar.YEAR, 1);
    open(new LicensingStatus(new SDKLicenseInfoImpl.Builder().valid(true)
        .licenseSource(LicenseSource.SERVER).licenseType(LicenseType.ENTERPRISE).licenseeName("Dev").validUntil(nextYear).build()));
    assertTrue(waitFor(() -> !find(panel, LicServerPanel.class).isEmpty()));
    onEdt(() -> find(panel, JSpinner.class).get(0).setValue(3));
    SwingUtilities.invokeLater(() -> {
      for (JButton button : find(panel, JButton.class)) {
        if ("Work offline".equals(button.getText())) button.doClick();
      }
    });
    JDialog[] refusal = new JDialog[1];
    assertTrue(waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) refusal[0] = (JDialog) window;
      }
      return refusal[0] != null;
    }));
    onEdt(() -> {
      Object message = find(refusal[0], JOptionPane.class).get(0).getMessage();
      String text = message instanceof JLabel ? ((JLabel) message).getText() : String.valueOf(message);
      assertFalse(text.trim().isEmpty(), text);
      refusal[0].dispose();
    });
    assertEquals(3, JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
  }
}
