package org.zeroturnaround.jrebel.client.args;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.AbstractJavaVM;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.tomcat.CatalinaJavaHomeResolver;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.server.websphere.WASLibertyVariables;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

class LaunchArgumentsTest {

  @TempDir
  File dir;

  private JRebel agent(String... nativeLibs) throws Exception {
    File lib = new File(dir, "jrebel/lib");
    lib.mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "jrebel");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "2024.1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "202401151200");
    manifest.getMainAttributes().putValue("JRebel-Implementation", "Griffin");
    File jar = new File(lib, "jrebel.jar");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    for (String name : nativeLibs) {
      Files.write(new File(lib, name).toPath(), new byte[] {0});
    }
    return new JRebel(jar);
  }

  private static String nativeLibOfThisOs() {
    return EnvironmentUtil.isWindows() ? "jrebel64.dll" : EnvironmentUtil.isMac() ? "libjrebel64.dylib" : "libjrebel64.so";
  }

  private static final JavaVM JAVA_17 = new AbstractJavaVM() {
    public String pathToJavaExe() { return "java"; }
    public long lastModified() { return 0; }
    public void cacheJvmProperties() { }
    public Map<String, String> getVersionProperties() {
      return Map.of("java.specification.version", "17", "os.arch", "amd64", "java.vm.name", "Test VM");
    }
  };

  private static List<String> asStrings(List<IArgument> args) {
    return args.stream().map(arg -> arg.asString(ArgFormatter.ID)).collect(Collectors.toList());
  }

  @Test
  void nativeAgentArgumentsReplaceTheOldAgentOnACommandLine() throws Exception {
    JRebel jrebel = agent(nativeLibOfThisOs());
    assertTrue(jrebel.isGriffin());
    assertEquals("2024.1.0", jrebel.getVersion().toString());

    ArgChanges changes = new LaunchingArgs(() -> jrebel).getInstallationArgs(JAVA_17, ProgressMonitor.NONE);
    String lib = new File(dir, "jrebel/lib/" + nativeLibOfThisOs()).getAbsolutePath();
    assertEquals(List.of("-agentpath:" + lib), asStrings(changes.additions));

    StringArgStore commandLine = new StringArgStore("-Xmx1g -javaagent:\"/old path/jrebel.jar\" -Drebel.log.file=/x.log -ea");
    assertTrue(jrebel.isEnabledIn(commandLine));
    assertEquals("-agentpath:\"" + lib + "\" -Xmx1g -ea", commandLine.preview(changes));
  }

  @Test
  void anOsWithoutANativeAgentGetsTheJavaAgentAndTheBootstrapJar() throws Exception {
    assertEquals(EnvironmentUtil.OS.UNKNOWN, EnvironmentUtil.getOS("SunOS"));
    JRebel jrebel = agent(EnvironmentUtil.isWindows() ? "libjrebel64.so" : "jrebel64.dll");
    assertFalse(jrebel.hasNativeAgentFor("amd64"));
    assertThrows(IllegalStateException.class, () -> new RebelArgsBuilder(jrebel).nativeAgent(true));

    // a bootstrap jar generated before for this agent and JVM is taken from the cache
    File bootstrap = new File(jrebel.getBootstrapCacheDir(), "_jrebel_bootstrap_test.jar");
    bootstrap.getParentFile().mkdirs();
    Files.write(bootstrap.toPath(), new byte[] {0});
    Files.writeString(new File(jrebel.getBootstrapCacheDir(), "bootstrap-cache.map").toPath(),
        jrebel.getImplementationVersion() + "=" + JAVA_17.getDetailedVersion() + "=" + bootstrap.getAbsolutePath() + "\n");

    ArgChanges changes = new LaunchingArgs(() -> jrebel).getInstallationArgs(JAVA_17, ProgressMonitor.NONE);
    assertEquals(List.of("@" + bootstrap.getAbsolutePath(), "-javaagent:" + jrebel.getJarFile().getAbsolutePath()),
        asStrings(changes.additions));
  }

  @Test
  void readsTheJvmsPropertiesAndTheServersJavaHome() throws Exception {
    JavaExeJVM vm = new JavaExeJVM(new File(System.getProperty("java.home"), "bin/java").getPath(), dir);
    vm.cacheJvmProperties();
    assertEquals(Runtime.version().feature(), vm.getJavaVersionNumber());
    assertTrue(vm.isJava9OrLater());
    assertTrue(vm.getDetailedVersion().startsWith(System.getProperty("java.vm.name")), vm.getDetailedVersion());

    File liberty = new File(dir, "wlp");
    new File(liberty, "etc").mkdirs();
    new File(liberty, "usr/servers/dev").mkdirs();
    Files.writeString(new File(liberty, "etc/server.env").toPath(), "JAVA_HOME=/opt/jdk11\nWLP_USER_DIR=/x\n");
    Files.writeString(new File(liberty, "usr/servers/dev/server.env").toPath(), "# the server's own\nJAVA_HOME = /opt/jdk17\n");
    assertEquals("/opt/jdk17", WASLibertyVariables.fromServerConfig(liberty, "dev").getJavaHome().get());

    if (!EnvironmentUtil.isWindows()) { // Tomcat's own scripts are run to learn the JRE_HOME they set
      File tomcat = new File(dir, "tomcat/bin");
      tomcat.mkdirs();
      Files.writeString(new File(tomcat, "setenv.sh").toPath(), "JRE_HOME=\"" + System.getProperty("java.home") + "\"\n");
      Files.writeString(new File(tomcat, "setclasspath.sh").toPath(), ":\n");
      CatalinaJavaHomeResolver catalina = new CatalinaJavaHomeResolver(tomcat.getParentFile(), dir, System.getenv());
      assertEquals(System.getProperty("java.home"), catalina.getJavaHome().get());

      File domain = new File(dir, "domain/bin"); // and WebLogic's setDomainEnv, run by /bin/sh
      domain.mkdirs();
      Files.writeString(new File(domain, "setDomainEnv.sh").toPath(), "echo setting the domain\nJAVA_HOME=/opt/wls-jdk\n");
      assertEquals("/opt/wls-jdk", new WLSVariables(Maybe.none(), domain.getParentFile(), dir).getJavaHome().get());
    }
  }

  @Test
  void aJvmThatPrintsNoPropertiesIsRunOnce() throws Exception {
    assumeFalse(EnvironmentUtil.isWindows());
    File java = new File(dir, "bin/java"); // answers nothing, as one that runs out of time
    java.getParentFile().mkdirs();
    Files.writeString(java.toPath(), "#!/bin/sh\necho run >> \"$0.runs\"\n");
    java.setExecutable(true);
    JavaExeJVM vm = new JavaExeJVM(java.getPath(), dir);
    assertEquals("", vm.getVersionProperties().get("java.vm.vendor"));
    assertFalse(vm.isIBM());
    assertEquals(1, Files.readAllLines(new File(dir, "bin/java.runs").toPath()).size());
  }
}
