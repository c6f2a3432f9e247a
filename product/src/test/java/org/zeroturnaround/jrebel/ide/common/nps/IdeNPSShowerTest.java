package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/** The NPS survey as the IDE shows it when NPSStartup says it is time: the score picked goes to the NPS endpoint. */
class IdeNPSShowerTest {

  private NPSNotification notification;

  @Test
  void pickedScoreIsSent() throws Exception {
    List<String> opened = new CopyOnWriteArrayList<>();
    BrowserUtil.setBrowser(opened::add);
    JFrame ide = new JFrame("IDE");
    IdeNPSShower.init(0, new IdeNPSShower.Controller() {
      @Override
      public int getActiveRemoteServerCount() {
        return 1;
      }

      @Override
      public void doShow(NPSListener listener) {
        notification = new NPSNotification(ide) {
          @Override
          public Icon getIconForID(IconID id) {
            return null;
          }

          @Override
          protected void relocateNotification() {
            setLocationRelativeTo(parent);
          }
        };
        notification.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            if (notification.getRating() < 0) listener.onCancel();
            else listener.onSelected(notification.getRating());
          }
        });
        notification.setVisible(true);
        listener.onShow();
      }

      @Override
      public boolean canShow() {
        return true;
      }
    });
    IdeNPSShower.getInstance().showNotification(0);
    assertTrue(waitFor(() -> notification != null && notification.isShowing()));
    onEdt(() -> {
      for (JRadioButton score : find(notification.getContentPane(), JRadioButton.class)) {
        if ("9".equals(score.getText())) score.doClick();
      }
      for (JLabel label : find(notification.getContentPane(), JLabel.class)) {
        if ("Send feedback".equals(label.getText())) {
          label.getMouseListeners()[0].mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        }
      }
    });
    assertTrue(waitFor(() -> !opened.isEmpty()));
    String payload = URLDecoder.decode(opened.get(0).substring(opened.get(0).indexOf("?payload=") + 9), StandardCharsets.UTF_8);
    assertTrue(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8).contains("\"score\":9"));
    assertEquals(9, PreferencesWrapper.getInstance().getIntegerPref("nps.score", 0).getValue());
    ide.dispose();
  }
}
