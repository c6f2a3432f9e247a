package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Data from {@link #jrebelJar} can be obtained directly from it.
 */
public class JRebel {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);

  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  protected final JRebelJar jrebelJar;

  /**
   * The jar is validated by JRebelJar, so a null file makes this constructor throw
   * IllegalArgumentException.
   */
  public JRebel(@Nullable File jarFile) {
    jrebelJar = new JRebelJar(jarFile);
  }

  public File getJarFile() {
    return jrebelJar.getFile();
  }

  public boolean isEmbedded() {
    return false;
  }

  public boolean isGriffin() {
    return jrebelJar.isGriffin();
  }

  /**
   * Looks is it supposed that there are some agents in /lib good for Mac, Windows or Linux and current OS.
   */
  public boolean hasNativeAgentFor(String osArch) {
    // The osArch argument, not the running JVM, decides whether the 32-bit or 64-bit library name
    // is looked for.
    File libFolder = getNativeAgentFolder();
    boolean vm64bit = EnvironmentUtil.is64Bit(osArch);

    boolean libFolderExists = libFolder.exists();
    boolean agentLibForOsFound = false;
    // A missing lib folder means no native agent, so the folder is not probed.
    if (libFolderExists) {
      agentLibForOsFound = new JRebelNativeAgent(libFolder).agentLibForCurrentOS(vm64bit).isDefined();
    }

    log.debug("check DLL for OS with hasNativeAgentFor(" + osArch + "): " +
        "vm64bit=" + vm64bit + ", hasLibFolder[" + libFolder.getAbsolutePath() + "]=" + libFolderExists + ", hasDLLForOS=" + agentLibForOsFound);

    return agentLibForOsFound;
  }

  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }

  /**
   * A jar that already sits in a folder named "lib" uses that folder; otherwise "lib" next to the
   * jar. Example: /opt/jr/jrebel.jar gives /opt/jr/lib, and /opt/jr/lib/jrebel.jar gives
   * /opt/jr/lib too.
   */
  private File getNativeAgentFolder() {
    File libFolder = jrebelJar.getFile().getParentFile();
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }

  public boolean supports(JavaVM vm) {
    // Griffin agent runs on Java 6 or later, the legacy agent only on Java 9 or later.
    return isGriffin()
      ? vm.isJava6OrLater()
      : vm.isJava9OrLater();
  }

  public boolean needsBootstrapWith(JavaVM vm) {
    // Don't be confused about 'true' and 'false' in return values.
    // The true means that we really want to use bootstrap jar for JRebel that is injected
    // to bootstrap classpath ignoring classloader.
    return isGriffin()
      ? !useNativeAgent()
      : vm.needsRebelBootstrap();
  }

  public File getBootstrapCacheDir() {
    return new File(JRebelConfiguration.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  public JRebelBootstrap getBootstrapJarFile(@NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
    return JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor);
  }

  @NotNull
  public Version getVersion() {
    return jrebelJar.getVersion();
  }

  public String getImplementationVersion() {
    // Example: title "jr" and version "1.2" give "jr-1.2" for the legacy agent and
    // "jr-1.2-griffin" for Griffin.
    return jrebelJar.getImplementationTitle() + "-" + jrebelJar.getImplementationVersionString() + (isGriffin() ? "-griffin" : "");
  }

  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  public boolean isEnabledIn(IArgStore argStore) {
    // The argument factories need a path, so a placeholder is passed. Any one of the three
    // argument forms in the store counts as enabled.
    File dummyFile = new File(".");
    return
        argStore.contains(RebelArgs.agent(dummyFile))
     || argStore.contains(RebelArgs.bootClasspath())
     || argStore.contains(RebelArgs.nativeAgent(dummyFile))
     ;
  }

  /**
   * The native agent is used on Linux, macOS and Windows.
   */
  public boolean useNativeAgent() {
    log.debug("os.name is " + System.getProperty("os.name"));
    // Any other OS makes a Griffin agent use the bootstrap jar in needsBootstrapWith.
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows();
  }

  public JRebelJar getJRebelJar() {
    return jrebelJar;
  }

  @Override
  public String toString() {
    return "JRebel{" +
        "jrebelJar=" + jrebelJar.getHumanReadableVersionInfo() +
        '}';
  }

}
