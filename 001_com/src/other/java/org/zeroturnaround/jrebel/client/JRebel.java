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
 * Interface for interacting with JRebel installation.
 */
public class JRebel {

  protected final JRebelJar jrebelJar;
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);

  public JRebel(@Nullable File jrebelJarFileOrNull) {
    this.jrebelJar = new JRebelJar(jrebelJarFileOrNull);
  }

  public File getJarFile() {
    return jrebelJar.getFile();
  }

  public boolean isEmbedded() {
    return false;
  }

  /**
   * @return Whether it has native agent for a given OS + CPU.
   */
  public boolean hasNativeAgentFor(String clientCpuArch) {
    File libFolder = getNativeAgentFolder();
    boolean vm64bit = EnvironmentUtil.is64Bit(clientCpuArch);
    boolean libFolderExists = libFolder.exists();
    // The native agent lookup runs only when the lib folder exists.
    boolean agentLibForOsFound =
        libFolderExists && new JRebelNativeAgent(libFolder).agentLibForCurrentOS(vm64bit).isDefined();
    log.debug("check DLL for OS with hasNativeAgentFor(" + clientCpuArch + "): " + "vm64bit=" + vm64bit + ", " +
        "hasLibFolder[" + libFolder.getAbsolutePath() + "]=" + libFolderExists + ", " +
        "hasDLLForOS=" + agentLibForOsFound);
    return agentLibForOsFound;
  }

  /**
   * Gets the native agent located in the "{jrebel.jar}/../lib" folder.
   *
   * @return native agent for that folder
   */
  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }

  private File getNativeAgentFolder() {
    File libFolder = jrebelJar.getFile().getParentFile();
    // A jar that already sits in a folder named "lib" uses that folder. Otherwise a sibling "lib"
    // is used. For example, /opt/jr/jrebel.jar gives /opt/jr/lib, and /opt/jr/lib/jrebel.jar also
    // gives /opt/jr/lib.
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }

  public boolean supports(JavaVM vm) {
    // The Griffin agent runs on Java 6 and later. The other agent needs Java 9 or later.
    return isGriffin() ? vm.isJava6OrLater() : vm.isJava9OrLater();
  }

  public boolean needsBootstrapWith(JavaVM vm) {
    // Griffin needs the bootstrap jar only on an OS without native agent support. Otherwise the VM
    // decides.
    return isGriffin() ? !useNativeAgent() : vm.needsRebelBootstrap();
  }

  public File getBootstrapCacheDir() {
    // The bootstrap cache lives in the JRebel user home directory, not in the installation folder.
    return new File(JRebelConfiguration.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  public JRebelBootstrap getBootstrapJarFile(@NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
    return JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor);
  }

  /**
   * Returns version of JRebel installation.
   *
   * @return Version object
   */
  @NotNull
  public Version getVersion() {
    return jrebelJar.getVersion();
  }

  /**
   * Returns the implementation title and implementation version of JRebel installation, joined by "-",
   * with "-griffin" appended for the Griffin agent.
   *
   * @return the implementation version string
   */
  public String getImplementationVersion() {
    return jrebelJar.getImplementationTitle() + "-" + jrebelJar.getImplementationVersionString() + (isGriffin() ?
        "-griffin" : "");
  }

  /**
   * Returns version string in format xx.xx.xx for JRebel installation.
   *
   * @return Version string
   */
  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  /**
   * Returns a more complete version string including implementation version in format xx.xx.xx (xxxx) for JRebel installation.
   *
   * @return Version string
   */
  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  /**
   * Check if JRebel is enabled in the given arguments.
   *
   * @param store argument store to be checked.
   *
   * @return Enabled/Disabled
   */
  public boolean isEnabledIn(IArgStore store) {
    File fakeFile = new File(".");

    // JRebel counts as enabled if any of the three attach forms is present: Java agent, boot
    // classpath or native agent. The "." file is only a placeholder used to build the agent
    // arguments.
    return store.contains(RebelArgs.agent(fakeFile)) || store.contains(RebelArgs.bootClasspath()) || store.contains(
        RebelArgs.nativeAgent(fakeFile));
  }

  /**
   * Returns true if native agent is supported
   */
  public boolean useNativeAgent() {
    log.debug("os.name is " + System.getProperty("os.name"));

    // Only Linux, macOS and Windows count. On any other OS, Griffin falls back to the bootstrap
    // jar through needsBootstrapWith.
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows();
  }

  public boolean isGriffin() {
    return jrebelJar.isGriffin();
  }

  public JRebelJar getJRebelJar() {
    return jrebelJar;
  }

  @Override
  public String toString() {
    return "JRebel{jrebelJar=" + jrebelJar.getHumanReadableVersionInfo() + '}';
  }
}
