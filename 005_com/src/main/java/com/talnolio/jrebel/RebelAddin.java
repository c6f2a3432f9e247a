/*
 * Boots the JRebel plugin inside JDeveloper. The static block sets the logging product first. Then
 * initialize makes the JRebel console the log sink and registers the IDE instance, debugger
 * support, the launch-option provider and the workspace context menu. It also checks the license
 * and shows the what's-new dialog once per dialog version. Every step after the console setup runs
 * in one try block, so an exception skips the remaining steps and is reported to the console,
 * which is reopened so the error is visible.
 */
package com.talnolio.jrebel;

import com.talnolio.jrebel.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.config.project.JRebelContextMenuListener;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.jdev.DebuggerSupport;
import com.talnolio.jrebel.ide.jdev.JDeveloperInstall;
import com.talnolio.jrebel.ide.jdev.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.licensing.LicenseChecker;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.whatsnew.WhatsNewDialog;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import oracle.ide.Addin;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.navigator.NavigatorManager;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelAddin implements Addin {

  static {
    // Static initializers run in textual order, so this runs before JDeveloperInstall.create()
    // below and before initialize.
    Log.init(Log.Product.JDEVELOPER);
  }

  public static final JDeveloperInstall INSTANCE = JDeveloperInstall.create();

  public void initialize() {
    JRebelConsole rebelConsole = JRebelConsole.getInstance();
    // ConsoleLog is pointed at this console before the try block, so a failure in any later step
    // can still be logged.
    ConsoleLog.setConsole(rebelConsole);
    rebelConsole.info("initialize");
    rebelConsole.openConsole();
    try {
      JDeveloperClientAdapter.init();
      IdeInstance.setInstance(INSTANCE);

      DebuggerSupport.activate();

      // After this registration, every JStarter launch asks RebelJavaOptionProvider for extra JVM
      // arguments.
      JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());

      LicenseChecker lc = new LicenseChecker();
      lc.checkLicense();

      showWhatsNewOnce();

      JRebelClientSettings.setFirstInstallTimestamp();
      CommonStartup.saveAgentSourceToPrefs();

      NavigatorManager.getWorkspaceNavigatorManager().addContextMenuListener(new JRebelContextMenuListener(), null);
      
      // Module names are only written at debug level; the loop has no other effect.
      for (IdeModule module : INSTANCE.getModules()) {
        rebelConsole.debug(module.getName());
      }

    } catch (Exception e) {
      rebelConsole.error("Initialize failed", e);
      rebelConsole.openConsole();
    }
  }

  private static void showWhatsNewOnce() {
    RebelIdePreferences preferences = ConfigurationUtil.getRebelIdePreferences();
    // The dialog shows only when the stored version is lower than the dialog's version and a
    // display exists. For example, stored 2 and VERSION 3 shows it once and stores 3, so later
    // starts skip it.
    if (preferences.getWhatsNewSeenVersion() < WhatsNewDialog.VERSION && !GraphicsEnvironment.isHeadless()) {
      // The version is stored before the dialog is queued, so a failure while showing it does not
      // cause a retry on the next start.
      preferences.setWhatsNewSeenVersion(WhatsNewDialog.VERSION);
      // Swing components are meant to be built on the event dispatch thread, so the dialog is
      // queued there instead of being created here.
      SwingUtilities.invokeLater(() -> new WhatsNewDialog().showDialog());
    }
  }
}
