/*
 * IDE add-in entry point that sets the logging product type once when the class loads, then on
 * initialize opens the plugin console and runs the startup sequence. That sequence initialises the
 * client adapter, turns on debugger support, registers the Java option provider with JStarter,
 * checks the license, records the install timestamp, saves the agent source and adds a workspace
 * navigator context-menu listener.
 */
package com.talnolio.jrebel;

import com.talnolio.jrebel.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.config.project.JRebelContextMenuListener;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.ide.jdev.DebuggerSupport;
import com.talnolio.jrebel.licensing.LicenseChecker;
import com.talnolio.jrebel.util.JRebelConsole;

import oracle.ide.Addin;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.navigator.NavigatorManager;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelAddin implements Addin {

  static {
    // Set product type to JDeveloper
    Log.init(Log.Product.JDEVELOPER);
  }

  public void initialize()
  {
    JRebelConsole console = JRebelConsole.getInstance();
    console.info("initialize");
    console.openConsole();
    // Steps run in order and share one catch, so a failure skips every later step; e.g. if the
    // license check throws, no timestamp is saved and no context-menu listener is added.
    try {
      JDeveloperClientAdapter.init();
      DebuggerSupport.activate();
      JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());
      new LicenseChecker().checkLicense();
      JRebelClientSettings.setFirstInstallTimestamp();
      CommonStartup.saveAgentSourceToPrefs();
      NavigatorManager.getWorkspaceNavigatorManager()
        .addContextMenuListener(new JRebelContextMenuListener(), null);
    } catch (Exception e) {
      console.error("Initialize failed", e);
      // Reopened after logging so the failure is shown even if the console was closed meanwhile.
      console.openConsole();
    }
  }

}
