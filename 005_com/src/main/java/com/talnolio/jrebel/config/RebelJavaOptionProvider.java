/*
 * Supplies extra JVM arguments for processes that JDeveloper launches. getJavaOptions picks which
 * starters get them, and getJRebelJavaArgs checks the toolbar toggle and resolves the target JVM:
 * WebLogic's configured Java home first, otherwise the run configuration's JDK. It then asks
 * LaunchingArgs for the agent arguments for that JVM and appends the debugger flag when that
 * preference is on. A failure while building the agent arguments yields an empty array, so the
 * process starts without JRebel instead of failing to start.
 */
package com.talnolio.jrebel.config;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.ide.jdev.config.util.JRebelJdkUtil;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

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
  @SuppressWarnings("deprecation")
  public String[] getJavaOptions(JRunProcess arg) {
    // WebLogic starters are tested before plain JStarter; a starter of neither kind gets an empty
    // array.
    if ((Object) arg.getStarter() instanceof WlsStarter) {
      if (arg.canStart() && !arg.canTerminate()) { // Weblogic: add java args only when starting the server,
        return getJRebelJavaArgs(arg);           // not when stopping it.
      }
    } else if ((Object) arg.getStarter() instanceof JStarter) {
      return getJRebelJavaArgs(arg);
    }
    return new String[0];

  }

  private String[] getJRebelJavaArgs(JRunProcess arg) {

    // Reads the toolbar toggle in EnableDisableJRebelController; when it is off, the launch gets
    // no added arguments.
    if (!isJRebelEnabled()) {
      consoleLog.debug("JRebel disabled.");
      return new String[0];
    }

    consoleLog.debug("JRebel enabled.");

    // The JVM is resolved outside the try block below, so a failure here is not turned into an
    // empty result by that block.
    JavaVM vm = getJavaVm(arg);
    log.debug("Starting up process in vm {}", vm.getDetailedVersion());

    List<String> result = new ArrayList<String>();
    try {

      LaunchingArgs launchingArgs = getLaunchingArgs();
      // Installation arguments depend on the target JVM. Environment arguments are merged into
      // them, and only the additions are used, each rendered with ArgFormatter.ID.
      ArgChanges changes = launchingArgs.getInstallationArgs(vm, ProgressMonitor.NONE);
      changes.merge(launchingArgs.getEnvironmentArgs());

      for ( IArgument arg1 : changes.additions ) {
        result.add(arg1.asString(ArgFormatter.ID));
      }

    } catch (Exception e) {
      log.error("Failed to add JRebel agent to startup arguments", e);
      return new String[0];
    }


    // Reached only when JRebel is enabled and the agent arguments were built without error, so the
    // debugger flag never appears on its own.
    if (ConfigurationUtil.getRebelIdePreferences().isEnableDebuggerSupport()  ) {
      result.add(JVM_ARG_ENABLE_DEBUGGER);
      consoleLog.debug("Debugger integration is enabled");
    }
    return result.toArray(new String[result.size()]);
  }

  private JavaVM getJavaVm(JRunProcess arg) {
    // A WebLogic Java home takes priority. Null means there is no WebLogic starter or no readable
    // Java home, and the JDK executable from the run configuration is used instead.
    JavaVM vm = getWlsJava(arg);
    if (vm != null) {
      return vm;
    }

    JDK jdk = arg.getJdkDefinition();
    final String pathToJava = jdk.getJavaExecutable().getPath();
    log.debug("Using java: {}", pathToJava);
    return JRebelJdkUtil.getJavaExeJVM(pathToJava);
  }

  @SuppressWarnings("deprecation")
  private JavaVM getWlsJava(JRunProcess arg) {
    try {
      WlsAdmin wlsAdmin = getWlsAdmin(arg);
      if (wlsAdmin == null) {
        return null;
      }
      log.debug("WLS admin: {}", ReflectionToStringBuilder.toString(wlsAdmin, ToStringStyle.SHORT_PREFIX_STYLE));
      File tmpDir = JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
      WLSVariables wlsVars = new WLSVariables(Maybe.nullable(toFile(wlsAdmin.getServerURL())), toFile(wlsAdmin.getDomainHomeURL()), tmpDir);
      // A missing Java home becomes null, which sends getJavaVm to the JDK fallback.
      String java = (String) wlsVars.getJavaHome().getOrElse((String) null);
      if (java == null) {
        return null;
      }
      return JRebelJdkUtil.getJavaHomeJVM(java);
    } catch (Exception e) {
      log.warn("Unable to read WLS settings from '{}'", arg.getStarter(), e);
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  private WlsAdmin getWlsAdmin(JRunProcess arg) throws IllegalAccessException {
    Starter starter = arg.getStarter();
    if (!((Object) starter instanceof WlsStarter)) {
      return null;
    }
    // The WebLogic admin is reached through the starter's field named delegate, read reflectively
    // with access forced. A missing field or a different type throws, and getWlsJava turns that
    // into the JDK fallback.
    WlsStarterImpl impl = (WlsStarterImpl)FieldUtils.readField(starter, "delegate", true);
    return impl.getWlsAdmin();
  }

  private static File toFile(URL url) {
    // A null URL yields null, so a missing server URL becomes an empty Maybe and a missing domain
    // home is passed to WLSVariables as null.
    if (url == null) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      // An unchecked exception, so callers need no throws clause; getWlsJava catches it along with
      // everything else.
      throw new IllegalStateException("Bad url: " + url, e);
    }
  }

  private LaunchingArgs getLaunchingArgs() {
    // The provider defers agent selection until LaunchingArgs asks for the default, so the
    // preferences are read at launch time and not when the provider is built.
    LaunchingArgs.DefaultJRebelProvider provider = new LaunchingArgs.DefaultJRebelProvider() {
      @Override
      public JRebel getDefault() {
        return getAgent();
      }
    };
    return new LaunchingArgs(provider);
  }

  private JRebel getAgent() {
    RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
    JRebel selectedAgent;
    try {
      // If the external agent configuration is invalid, the error is logged and the jar from
      // getGriffinJRebelJar is used instead, so the launch still gets an agent.
      selectedAgent = ConfigurationUtil.getConfiguredJRebel(rebelProperties);
    } catch (InvalidExternalAgentException e) {
      log.error("Could not use external agent", e);
      selectedAgent = ConfigurationUtil.getGriffinJRebelJar();
    }
    return selectedAgent;
  }

  private boolean isJRebelEnabled() {
    return EnableDisableJRebelController.isJrebelEnabled();
  }
}
