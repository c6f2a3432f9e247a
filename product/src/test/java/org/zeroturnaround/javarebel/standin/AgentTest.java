package org.zeroturnaround.javarebel.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.plugins.AgentRun;

/** Runs the -javaagent on a tiny plug-in in a JVM of its own. */
class AgentTest {

  public static class Target {
    public String hello() {
      return "hello";
    }
  }

  /** Names the target as a string: a class literal would load it before the processor is registered. */
  static final String TARGET = "org.zeroturnaround.javarebel.standin.AgentTest$Target";

  public static class TinyPlugin implements Plugin {
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      return crs.getClassResource(TARGET) != null;
    }

    public void preinit() {
      IntegrationFactory.getInstance().addIntegrationProcessor(getClass().getClassLoader(), TARGET,
          new JavassistClassBytecodeProcessor() {
            public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
              ctClass.getDeclaredMethod("hello").setBody("return \"patched\";");
            }
          });
      IntegrationFactory.getInstance().addCacheCleaner(new CacheCleaner() {
        public void jrClearCache() {
          System.out.println("cache cleared");
        }
      });
      ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
        public void onClassEvent(int eventType, Class<?> klass) {
          System.out.println("reloaded " + klass.getSimpleName() + " " + new Target().hello());
        }

        public int priority() {
          return PRIORITY_DEFAULT;
        }
      });
    }

    public String getId() {
      return "tiny";
    }

    public String getDescription() {
      return "A tiny plug-in";
    }
  }

  public static void main(String[] args) throws Exception {
    System.out.println(new Target().hello());
    File classFile = new File(Target.class.getResource("AgentTest$Target.class").toURI());
    if (Boolean.getBoolean("halfWritten")) {
      // caught half-written, then written out under the same time: the agent reads it again at a later check
      byte[] bytes = Files.readAllBytes(classFile.toPath());
      File written = new File(classFile + ".tmp");
      Files.write(written.toPath(), bytes);
      Files.write(classFile.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
      classFile.setLastModified(System.currentTimeMillis());
      written.setLastModified(classFile.lastModified());
      Thread.sleep(300);
      Files.move(written.toPath(), classFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } else {
      classFile.setLastModified(System.currentTimeMillis() + 2000);
    }
    Thread.sleep(1000); // the agent notices the changed class file by itself
  }

  @Test
  void agentLoadsPluginPatchesClassAndFiresReloadEvents() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    String agent = new File("../stubs/target/stubs-1.0-SNAPSHOT.jar").getAbsolutePath();
    Process p = new ProcessBuilder(java, "-Drebel.check_interval=100", "-javaagent:" + agent + "=" + TinyPlugin.class.getName(),
        "-cp", System.getProperty("java.class.path"), AgentTest.class.getName()).redirectErrorStream(true).start();
    List<String> lines = new ArrayList<String>(Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\\R")));
    assertEquals(0, p.waitFor(), String.join("\n", lines));
    assertEquals(Arrays.asList("Agent: Plugin tiny (null) is on", "patched", "cache cleared", "reloaded Target patched"), lines);
  }

  @Test
  void theAgentGoesOnReloadingAfterAClassFileCaughtHalfWritten() throws Exception {
    List<String> lines = AgentRun.run(AgentTest.class, "-DhalfWritten=true", "-Drebel.check_interval=100", AgentRun.agent(TinyPlugin.class));
    assertEquals(Arrays.asList("cache cleared", "reloaded Target patched"), lines.subList(lines.size() - 2, lines.size()), String.join("\n", lines));
  }
}
