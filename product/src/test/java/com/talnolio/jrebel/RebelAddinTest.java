package com.talnolio.jrebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.jdev.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.whatsnew.WhatsNewDialog;

import java.awt.Window;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import oracle.ide.Context;
import oracle.ide.boot.Launcher;
import oracle.ide.navigator.NavigatorManager;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/** The add-in started by JDeveloper's stand-in from extension.xml. */
class RebelAddinTest {

  @Test
  void initializeSetsUpTheAddinShowsWhatsNewAndWarnsOfNoLicence() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    try {
      Launcher.start();
      ConsoleLog.getInstance(RebelAddinTest.class).warn("synced");
    } finally {
      System.setOut(out);
    }

    assertTrue(console.toString().contains("initialize"));
    assertTrue(console.toString().contains("[JRebel Console] ") && console.toString().contains(" synced"));
    assertTrue(console.toString().contains("JRebel has no valid license: Activate JRebel in Tools > Preferences > JRebel."), console::toString);
    assertTrue(JRebelClientAdapter.getInstance() instanceof JDeveloperClientAdapter);
    assertNotNull(JRebelClientSettings.getFirstInstallTimestamp());
    assertEquals(WhatsNewDialog.VERSION, ConfigurationUtil.getRebelIdePreferences().getWhatsNewSeenVersion());
    JDialog whatsNew = null;
    for (int i = 0; i < 50 && whatsNew == null; i++, Thread.sleep(100)) {
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof JDialog
            && Arrays.stream(((JDialog) window).getContentPane().getComponents()).anyMatch(c -> c instanceof WhatsNewDialog)) {
          whatsNew = (JDialog) window;
        }
      }
    }
    assertNotNull(whatsNew);
    SwingUtilities.invokeAndWait(whatsNew::dispose);
    assertEquals("JRebel", ((JMenu) NavigatorManager.getWorkspaceNavigatorManager().showContextMenu(new Context(null, null)).getGUI().getComponent(0)).getText());
  }
}
