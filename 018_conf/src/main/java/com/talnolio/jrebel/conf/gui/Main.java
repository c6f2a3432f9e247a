/*
 * Entry point that picks a mode from the first command-line argument. The install and plugin-cache
 * commands run without a GUI. Any other argument starts a background ping of the registration
 * server, sets the look and feel, and then builds either the agent settings window or the wizard
 * on the Swing event thread. The wizard's starting step depends on the IDE command, on the license
 * check and on an optional second argument.
 */
package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.WizardConfigImpl;
import com.talnolio.jrebel.conf.bus.install.Install;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;
import com.talnolio.jrebel.conf.gui.agent.AgentSettingsFrame;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.LicenseUtil;
import com.talnolio.myjrebel.client.HttpService;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {

  /** Logger instance. */
  private static final Log log = LogFactory.getLog(Main.class);

  /**
   * Created from the host and port in the wizard config before the ping thread starts, which then
   * reads it.
   */
  private static HttpService httpService;

  private static final String COMMAND_AGENT = "agent";
  private static final String COMMAND_INSTALL = "install";
  private static final String COMMAND_CONFIG_ECLIPSE = "config-eclipse";
  private static final String COMMAND_CONFIG_MYECLIPSE = "config-myeclipse";
  private static final String COMMAND_CONFIG_IDEA = "config-idea";
  private static final String COMMAND_CONFIG_NETBEANS = "config-netbeans";
  private static final String COMMAND_GENERATE_PLUGININFO_CACHE = "generate-plugininfo-cache";

  private static final String PARAM_ACTIVATION = "-activation";

  public static long start = System.currentTimeMillis();

  public static void main(final String[] args) {

    if (args.length >= 1 && COMMAND_INSTALL.equalsIgnoreCase(args[0])) {
      Install.execute();
    } else if (args.length >= 1 && COMMAND_GENERATE_PLUGININFO_CACHE.equalsIgnoreCase(args[0])) {
      PluginManager.getAllPlugins();
    } else {
      // Load wizard config
      final WizardConfig config = new WizardConfigImpl();
      String host = config.getHostname();
      int port = config.getPort();
      httpService = new HttpService(host, port);

      // The ping runs on its own thread so a slow or unreachable server does not delay the window.
      // Its result reaches the wizard state whenever it completes, which may be after the GUI is
      // shown.
      Thread thread = new Thread() {
        public void run() {
          boolean connectionStatus = httpService.pingRegistrationServer();
          config.getWizardState().setConnectionPossible(connectionStatus);
        }
      };
      thread.start();

      SwingUtil.initLookAndFeel();

      // Swing components must be created on the event dispatch thread, so GUI construction is
      // queued there rather than run on the main thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          startGUI(args, config);
        }
      });
    }
  }

  private static void startGUI(final String[] args, final WizardConfig config) {

    // Commands match case-insensitively; no arguments or an unknown command fall through to the
    // normal wizard context.
    if (args.length >= 1 && COMMAND_AGENT.equalsIgnoreCase(args[0])) {
      new AgentSettingsFrame();
    } else {
      // Load wizard launch context from the command
      WizardLaunchContext context;
      if (args.length >= 1 && COMMAND_CONFIG_ECLIPSE.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.ECLIPSE;
      } else if (args.length >= 1 && COMMAND_CONFIG_MYECLIPSE.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.MYECLIPSE;
      } else if (args.length >= 1 && COMMAND_CONFIG_IDEA.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.IDEA;
      } else if (args.length >= 1 && COMMAND_CONFIG_NETBEANS.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.NETBEANS;
      } else {
        context = WizardLaunchContext.NORMAL;
      }

      // Validate if JRebel is registered
      boolean licenseOK = LicenseUtil.checkLicense() == null;
      config.getWizardState().setHasValidLicense(licenseOK);

      context.showActivation();
      // Show configure if valid license and not asked to show activation
      if (licenseOK && (args.length < 2 || !PARAM_ACTIVATION.equalsIgnoreCase(args[1]))) {
        context.jumpToConfigure();
      }

      new WizardFrame(config, context);
    }
  }

}
