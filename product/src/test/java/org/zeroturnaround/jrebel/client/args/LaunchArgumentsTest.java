package org.zeroturnaround.jrebel.client.args;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.server.websphere.WASLibertyVariables;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;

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

  @Test
  void nativeAndJavaAgentArgumentsReplaceTheOldAgentOnACommandLine() throws Exception {
    JRebel jrebel = agent(nativeLibOfThisOs());
    assertTrue(jrebel.isGriffin());
    assertEquals("2024.1.0", jrebel.getVersion().toString());
    assertTrue(jrebel.hasNativeAgentFor("amd64"));

    String nativeArg = new RebelArgsBuilder(jrebel).nativeAgent(true).getChanges().additions.get(0).asString(ArgFormatter.ID);
    assertEquals("-agentpath:" + new File(dir, "jrebel/lib/" + nativeLibOfThisOs()).getAbsolutePath(), nativeArg);

    ArgChanges changes = new RebelArgsBuilder(jrebel).javaagent().getChanges();
    changes.add(RebelArgs.rebelEnvIde("intellij"));
    StringArgStore commandLine = new StringArgStore("-Xmx1g -javaagent:\"/old path/jrebel.jar\" -Drebel.env.ide=eclipse -ea");
    assertTrue(jrebel.isEnabledIn(commandLine));
    String jar = new File(dir, "jrebel/lib/jrebel.jar").getAbsolutePath();
    assertEquals("-Drebel.env.ide=intellij -javaagent:\"" + jar + "\" -Xmx1g -ea", commandLine.preview(changes));
  }

  @Test
  void anOsWithoutANativeAgentFallsBackToTheJavaAgent() throws Exception {
    assertEquals(EnvironmentUtil.OS.UNKNOWN, EnvironmentUtil.getOS("SunOS"));
    JRebel jrebel = agent(EnvironmentUtil.isWindows() ? "libjrebel64.so" : "jrebel64.dll");
    assertFalse(jrebel.hasNativeAgentFor("amd64"));
    assertThrows(IllegalStateException.class, () -> new RebelArgsBuilder(jrebel).nativeAgent(true));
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
  }
}
