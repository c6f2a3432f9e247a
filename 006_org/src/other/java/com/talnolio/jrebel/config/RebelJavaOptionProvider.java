/*
 * Supplies extra JVM options to processes started by JDeveloper so they run with the JRebel agent.
 * getJavaOptions filters by starter type, then getJRebelJavaArgs checks the toolbar flag, resolves
 * the target JavaVM, builds installation arguments through LaunchingArgs merged with environment
 * arguments, and formats each addition. The JavaVM comes from the WebLogic domain's Java home if
 * one resolves, else from the run's JDK. The agent is the configured one, or the embedded jar when
 * the external one is invalid. Any failure while building arguments yields an empty array, so the
 * process starts without JRebel.
 */
package com.talnolio.jrebel.config;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.config.util.JRebelJdkUtil;
import com.talnolio.jrebel.util.JRebelConsole;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.runner.Starter;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;
import oracle.jdeveloper.server.lifecycle.ide.WlsAdmin;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarterImpl;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.bundled.org.apache.commons.lang3.reflect.FieldUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class RebelJavaOptionProvider extends JavaOptionProvider {

  private static final Log log = Log.getInstance(RebelJavaOptionProvider.class);
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();


  private static final String JVM_ARG_ENABLE_DEBUGGER = "-Drebel.debugger_integration=true";

  @Override
  public String[] getJavaOptions(final JRunProcess process) {
    // WebLogic processes get options only when canStart is true and canTerminate is false;
    // starters of any other type get none.
    if (process.getStarter() instanceof WlsStarter) {
      if (process.canStart() && !process.canTerminate()) {
        return getJRebelJavaArgs(process);
      }
    } else if (process.getStarter() instanceof JStarter) {
      return getJRebelJavaArgs(process);
    }

    // An empty array rather than null is returned whenever no options apply.
    return new String[0];
  }

  private String[] getJRebelJavaArgs(final JRunProcess process) {

    if (!isJRebelEnabled()) {
      consoleLog.debug("JRebel disabled.");
      return new String[0];
    } else {
      consoleLog.debug("JRebel enabled.");
    }

    // Resolved before the try block, so an exception here is not turned into an empty result.
    final JavaVM vm = getJavaVm(process);

    log.debug("Starting up process in vm {}", vm.getDetailedVersion());

    List<String> result = new ArrayList<String>();
    try {
      LaunchingArgs args = getLaunchingArgs();
      ArgChanges installationArgs = args.getInstallationArgs(vm, ProgressMonitor.NONE);
      // Environment arguments are merged into the installation changes; only the additions list is
      // turned into option strings.
      installationArgs.merge(args.getEnvironmentArgs());
      for (IArgument arg : installationArgs.additions) {
        result.add(arg.asString(ArgFormatter.ID));
      }
    } catch (final Exception e) {
      // Returning here also drops the debugger flag, since it is only added after successful agent
      // arguments.
      log.error("Failed to add JRebel agent to startup arguments", e);
      return new String[0];
    }

    // Preference defaults to true, so the flag is appended last unless the user turned it off.
    if (ConfigurationUtil.getRebelIdePreferences().isEnableDebuggerSupport()) {
      result.add(JVM_ARG_ENABLE_DEBUGGER);
      consoleLog.debug("Debugger integration is enabled");
    }

    return result.toArray(new String[result.size()]);
  }

  private JavaVM getJavaVm(final JRunProcess process) {
    // First, check for WLS
    JavaVM vm = getWlsJava(process);
    if (vm != null) {
      return vm;
    }
    // Generic JDeveloper case comes here
    final JDK jdk = process.getJdkDefinition();
    final String pathToJava = jdk.getJavaExecutable().getPath();
    log.debug("Using java: {}", pathToJava);
    return JRebelJdkUtil.getJavaExeJVM(pathToJava);
  }

  private JavaVM getWlsJava(final JRunProcess process) {
    try {
      WlsAdmin wlsAdmin = getWlsAdmin(process);
      if (wlsAdmin == null) {
        return null;
      }
      // Reflection dumps the admin's fields only for the debug log.
      log.debug("WLS admin: {}", ReflectionToStringBuilder.toString(wlsAdmin, ToStringStyle.SHORT_PREFIX_STYLE));
      final File tmpDir = JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
      // Server location is optional, domain home and temp folder are required; an absent Java home
      // becomes null and falls back to the JDK.
      String javaHome = new WLSVariables(
        Maybe.nullable(toFile(wlsAdmin.getServerURL())),
        toFile(wlsAdmin.getDomainHomeURL()),
        tmpDir
      ).getJavaHome().getOrElse((String) null);
      if (javaHome == null) {
        return null;
      }
      return JRebelJdkUtil.getJavaHomeJVM(javaHome);
    }
    catch (Exception e) {
      // Any error, including a failed cast or a bad URL, is logged and ends in null, so the JDK
      // path is used.
      log.warn("Unable to read WLS settings from '{}'", process.getStarter(), e);
    }
    return null;
  }

  private WlsAdmin getWlsAdmin(final JRunProcess process) throws IllegalAccessException {
    Starter starter = process.getStarter();
    if (!(starter instanceof WlsStarter)) {
      return null;
    }
    // The WLS admin is only reachable through the starter's private delegate
    WlsStarterImpl starterImpl = (WlsStarterImpl) FieldUtils.readField(starter, "delegate", true);
    return starterImpl.getWlsAdmin();
  }

  /**
   * A null URL gives null; a URL that is not a valid URI becomes an IllegalStateException.
   */
  private static File toFile(URL url) {
    if (url == null) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Bad url: " + url, e);
    }
  }

  private LaunchingArgs getLaunchingArgs() {
    // The anonymous provider defers agent choice until LaunchingArgs asks for the default, so
    // current preferences are read at that point.
    LaunchingArgs.DefaultJRebelProvider jrebelProvider = new LaunchingArgs.DefaultJRebelProvider() {
      @Override
      public JRebel getDefault() {
        return getAgent();
      }
    };
    return new LaunchingArgs(jrebelProvider);
  }

  private JRebel getAgent() {
    JRebel agent;

    final RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
    try {
      agent = ConfigurationUtil.getConfiguredJRebel(rebelProperties);
    } catch (InvalidExternalAgentException e) {
      log.error("Could not use external agent", e);
      agent = ConfigurationUtil.getGriffinJRebelJar();
    }

    return agent;
  }

  /**
   * Reads the toolbar toggle's flag, not RebelIdePreferences.isJrebelEnabled.
   */
  private boolean isJRebelEnabled() {
    return EnableDisableJRebelController.isJrebelEnabled();
  }

}
