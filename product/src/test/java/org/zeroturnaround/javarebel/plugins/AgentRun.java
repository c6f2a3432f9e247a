package org.zeroturnaround.javarebel.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

/** Runs an app's main class under the agent stand-in (-javaagent) with the given plug-ins, in a JVM of its own. */
public class AgentRun {

  /** The lines the app printed, run with the JVM options (see {@link #agent}); fails when it exits with an error. */
  public static List<String> run(Class<?> main, String... options) throws Exception {
    return run(System.getProperty("java.class.path"), main, options);
  }

  /** The same, on another class path. */
  public static List<String> run(String classPath, Class<?> main, String... options) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("-cp", classPath, main.getName()));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    return Arrays.asList(out.split("\\R"));
  }

  /** The JVM option that starts the agent stand-in with the plug-ins. */
  public static String agent(Class<?> plugin) {
    return "-javaagent:" + new File("../stubs/target/stubs-1.0-SNAPSHOT.jar").getAbsolutePath() + "=" + plugin.getName();
  }

  /** In the app: makes the agent reload a class as if its class file had been compiled again. */
  public static boolean reload(Class<?> klass) throws Exception {
    File classFile = new File(klass.getResource(klass.getName().substring(klass.getName().lastIndexOf('.') + 1) + ".class").toURI());
    classFile.setLastModified(System.currentTimeMillis() + 2000);
    return ReloaderFactory.getInstance().checkAndReload(klass);
  }

  /** Classes as a class loader sees them, for checkDependencies. */
  public static ClassResourceSource resources(final ClassLoader cl) {
    return new ClassResourceSource() {
      public Resource getClassResource(String className) {
        return getLocalResource(className.replace('.', '/') + ".class");
      }

      public Resource getLocalResource(String name) {
        return cl.getResource(name) == null ? null : new Resource() {
          public byte[] getBytes() {
            return null;
          }

          public long lastModified() {
            return 0;
          }

          public java.net.URL toURL() {
            return cl.getResource(name);
          }
        };
      }

      public Resource[] getLocalResources(String name) {
        return new Resource[0];
      }
    };
  }
}
