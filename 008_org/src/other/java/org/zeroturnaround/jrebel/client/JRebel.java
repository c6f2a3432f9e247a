package org.zeroturnaround.jrebel.client;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;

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

public class JRebel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);

  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  protected final JRebelJar jrebelJar;

  public JRebel(final File jarFile) {
    jrebelJar = new JRebelJar(jarFile);
  }

  public File getJarFile() {
    return jrebelJar.getFile();
  }

  public boolean isEmbedded() {
    return false;
  }

  /**
   * Gets native agent's home directory.
   *
   * @return native agent's home directory.
   */
  private File getNativeAgentFolder() {
    // A jar that already sits in a folder named "lib" uses that folder, otherwise a "lib"
    // subfolder is used: /x/lib/a.jar gives /x/lib, /x/a.jar gives /x/lib.
    File libFolder = jrebelJar.getFile().getParentFile();
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }

  /**
   * Checks whether this JRebel supports the specified VM. Always returns <code>true</code>.
   *
   * @param vm the VM to check
   * @return <code>true</code> if current JRebel supports the VM
   */
  public boolean supports(final JavaVM vm) {
    return true;
  }

  /**
   * Returns true when the OS of the given VM could not be determined (UNKNOWN).
   *
   * @param vm vm to test
   * @return whether vm needs bootstrap or not
   */
  public boolean needsBootstrapWith(final JavaVM vm) {
    log.debug("os.name is " + vm.getOS());
    // Only an undetermined OS needs a bootstrap, and every known OS returns false.
    return vm.getOS() == EnvironmentUtil.OS.UNKNOWN;
  }

  public File getBootstrapCacheDir() {
    return new File(JRebelConfiguration.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  public JRebelBootstrap getBootstrapJarFile(final JavaVM jvm, ProgressMonitor monitor) throws Exception {
    return JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor);
  }

  public Version getVersion() {
    return jrebelJar.getVersion();
  }

  public String getImplementationVersion() {
    return jrebelJar.getImplementationTitle() + '-' + jrebelJar.getImplementationVersionString();
  }

  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  public boolean isEnabledIn(final IArgStore argStore) {
    // This file only builds the agent arguments to look up; JRebel counts as enabled if any one of
    // the three arguments is present.
    final File dummyFile = new File(".");
    return argStore.contains(RebelArgs.agent(dummyFile))
        || argStore.contains(RebelArgs.bootClasspath())
        || argStore.contains(RebelArgs.nativeAgent(dummyFile));
  }

  /**
   * Gets native agent library for specific java {@link JavaVM}.
   *
   * @param vm supported java virtual machine
   * @return an absolute path to a native agent
   */
  public File getNativeAgentForJava(final JavaVM vm) {
    String osArch = getJavaBitness(vm);

    log.debug("Native agent check for: {} with {} in {}", new Object[]{vm.getJavaHome(), osArch, vm.getOS()});
    return getNativeAgentForJava(vm.getOS(), osArch);
  }

  /**
   * Gets native agent library for specific OS.
   *
   * @param os   operating system
   * @param osArch architecture
   * @return an absolute path to a native agent
   */
  public File getNativeAgentForJava(final EnvironmentUtil.OS os, final String osArch) {
    File libFolder = getNativeAgentFolder();

    // The result can be null in two ways: the lib folder is missing, or it holds no agent for this
    // OS and architecture.
    if (libFolder.exists()) {
      File agentLib = JRebelNativeAgent.agentLibForCurrentOS(libFolder, os, osArch);
      log.debug("Found native agent {} for {}", agentLib, os);
      return agentLib;
    } else {
      log.debug("Native agent not found in: {}", libFolder);
      return null;
    }
  }

  /**
   * Determines the architecture of the given JVM, preferring a user configured bitness.
   *
   * @param vm the java being tested
   * @return architecture string, like amd64 or x86
   */
  public static String getJavaBitness(JavaVM vm) {
    final String jvmBitness = RebelConf.getString("rebel.ide.jvm.bitness", "");
    // An empty setting means nothing is configured, so the JVM's own report is used.
    if (!jvmBitness.isEmpty()) {
      log.info("Using user configured bitness: {}", jvmBitness);
      // Any configured value containing "64" maps to amd64 and anything else to x86, so "arm64"
      // gives amd64 and "32bit" gives x86.
      return jvmBitness.contains("64") ? "amd64" : "x86";
    }

    // fall back to the JVM's reported os.arch, then to the host's architecture
    return vm.getVersionProperties().getOrDefault("os.arch", EnvironmentUtil.getOsArch());
  }

  public JRebelJar getJRebelJar() {
    return jrebelJar;
  }

  @Override
  public String toString() {
    return "JRebel{jrebelJar=" + jrebelJar.getHumanReadableVersionInfo() + '}';
  }
}
