/*
 * Builds JVM argument changes for launching with the agent. getInstallationArgs may first switch
 * the client to the griffin agent on Java 9 or later VMs. It then merges the agent arguments (the
 * native agent, or a boot classpath entry plus javaagent) with the removal set from
 * getUndoInstallationArgs. It calls monitor.done whether or not an exception is thrown.
 * getEnvironmentArgs and getRebelProjectPathArgs build separate argument sets for IDE details and
 * project path variables, using the JRebel and project providers given at construction.
 */
package org.zeroturnaround.jrebel.client.args;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class LaunchingArgs {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);
  private final DefaultJRebelProvider provider;
  private final DefaultProjectPathsProvider projectsProvider;

  public LaunchingArgs(@NotNull DefaultJRebelProvider provider, @NotNull DefaultProjectPathsProvider projectsProvider) {
    this.provider = provider;
    this.projectsProvider = projectsProvider;
  }
  
  public LaunchingArgs(@NotNull DefaultJRebelProvider provider) {
    this(provider, new LaunchingArgsLambda1());
  }

  public ArgChanges getInstallationArgs(
    @NotNull JavaVM vm,
    @NotNull ProgressMonitor monitor) throws Exception {

    // Runs before provider.getDefault() below, so the JRebel used to build the arguments is
    // fetched only after any switch has happened.
    switchToGriffinIfRequired(vm);

    HttpProxyHolder.triggerAllSave();

    try {
      JRebel jrebel = provider.getDefault();
      RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

      args.merge(getGriffinArguments(vm, monitor, jrebel));

      args.merge(getUndoInstallationArgs());

      // The finally block ends the progress monitor even when building the arguments throws.
      return args.getChanges();
    } finally {
      monitor.done();
    }
  }

  /**
   * Uses the native agent when getOsArchIfCanUseNativeAgent returns an architecture, passing only
   * whether that architecture is 64-bit. Otherwise it puts the bootstrap jar for this VM on the
   * boot classpath and adds javaagent.
   */
  private ArgChanges getGriffinArguments(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor, JRebel jrebel) throws Exception {
    RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

    String osArch = getOsArchIfCanUseNativeAgent(jrebel, vm);
    log.info("can use native agent: {}", osArch != null);
    if (osArch != null) {
      args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
    } else {
      args.bootClasspathWithoutAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
      args.javaagent();
    }
    return args.getChanges();
  }

  @Nullable
  private String getOsArchIfCanUseNativeAgent(@NotNull JRebel jrebel, @NotNull JavaVM vm) {
    boolean usingNativeAgent = jrebel.useNativeAgent();
    log.debug("usingNativeAgent: {}, JavaVM: {}", usingNativeAgent, vm);
    if (usingNativeAgent) {
      String osArch = getJavaBitness(vm);
      log.debug("osArch: {}", osArch);
      boolean hasForOs = false;
      if (osArch != null) {
        hasForOs = jrebel.hasNativeAgentFor(osArch);
      }
      log.debug("hasNativeAgentForOS: {}", hasForOs);
      if (hasForOs) {
        return osArch;
      }
    }
    return null;
  }

  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    changes.add(RebelArgs.rebelEnvIde(settings.getIdeName()));
    changes.add(RebelArgs.rebelEnvIdeProduct(settings.getIdeProduct()));
    changes.add(RebelArgs.rebelEnvIdeVersion(settings.getIdeVersion()));
    changes.add(RebelArgs.rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
    changes.add(RebelArgs.rebelBasePath(JRebelCommon.getUserHomeDir().getAbsoluteFile()));
    return changes;
  }

  public ArgChanges getRebelProjectPathArgs() {
    ArgChanges changes = new ArgChanges();
    // Each entry becomes one project path argument, keyed by the map key.
    Map<String, File> projectsMapping = projectsProvider.getProjects();
    for (Map.Entry<String, File> project : projectsMapping.entrySet()) {
      changes.add(RebelArgs.projectPath(project.getKey(), project.getValue()));
    }
    // Records how many project mappings were emitted, on every call and including zero.
    PreferencesWrapper.getInstance().getPrefs().putInt("ide.rebel-xml.project-path-variables", projectsMapping.size());
    return changes;
  }

  /**
   * A non-blank rebel.ide.jvm.bitness setting overrides the VM. Any value containing "64" maps to
   * "amd64" and anything else maps to "x86", so "32" gives "x86". Without it, the VM's os.arch
   * property is returned, which may be null.
   */
  private String getJavaBitness(JavaVM vm) {
    String jvmBitness = RebelConf.getProperty("rebel.ide.jvm.bitness");
    if (StringUtils.isNotBlank(jvmBitness)) {
      log.info("Using user configured bitness: {}", jvmBitness);
      return jvmBitness.contains("64") ? "amd64" : "x86";
    }
    return (String) vm.getVersionProperties().get("os.arch");
  }

  public ArgChanges getUndoInstallationArgs() {

    ArgChanges changes = new ArgChanges();

    File dummyFile = new File(".");

    // Remove everything that we changed.
    changes.remove(RebelArgs.agent(dummyFile));
    changes.remove(RebelArgs.nativeAgent(dummyFile));
    changes.remove(RebelArgs.patches(dummyFile));
    changes.remove(RebelArgs.bootClasspath());
    changes.remove(RebelArgs.SHARECLASSES_NONE);
    changes.remove(RebelArgs.rebelMetadataPath(dummyFile));

    // getDefault loads the default profile's properties file on first use, so the config and log
    // file arguments reflect saved settings.
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    changes.remove(RebelArgs.configFile(config));
    changes.remove(RebelArgs.logFile(config));

    changes.remove(RebelArgs.notificationUrl(""));

    return changes;
  }

  private void switchToGriffinIfRequired(@NotNull JavaVM vm) {
    // Triggers only when the current default is not griffin and the VM reports Java 9 or later. It
    // switches the client settings, shows a notification and updates the autoswitch preferences.
    if (!provider.getDefault().isGriffin() && vm.isJava9OrLater()) {
      log.info("Will attempt to switch to embedded griffin agent as Legacy Agent does not support Java 9");
      JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();
      PreferencesHelper.updateGriffinAutoswitchPrefs();
      return;
    }
  }

  public interface DefaultProjectPathsProvider {
    @NotNull
    Map<String, File> getProjects();
  }

  public interface DefaultJRebelProvider {
    @NotNull
    JRebel getDefault();
  }

}
