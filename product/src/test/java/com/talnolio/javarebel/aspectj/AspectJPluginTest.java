package com.talnolio.javarebel.aspectj;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.weaver.loadtime.Agent;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.plugins.AgentRun;

class AspectJPluginTest {

  @Aspect
  public static class Shout {
    @Around("execution(String greet())")
    public Object shout(ProceedingJoinPoint pjp) throws Throwable {
      return ((String) pjp.proceed()).toUpperCase();
    }
  }

  public static class Greeter {
    public String greet() {
      return "hello";
    }
  }

  public static void main(String[] args) throws Exception {
    System.out.println(new Greeter().greet());
    // Greeter compiled again, greeting otherwise; the agent reloads it by itself and AspectJ reweaves it
    File classFile = new File(Greeter.class.getResource("AspectJPluginTest$Greeter.class").toURI());
    byte[] original = Files.readAllBytes(classFile.toPath());
    CtClass greeter = ClassPool.getDefault().get(Greeter.class.getName());
    greeter.getDeclaredMethod("greet").setBody("return \"hi\";");
    Files.write(classFile.toPath(), greeter.toBytecode());
    try {
      AgentRun.reload(Greeter.class);
      System.out.println("after reload " + new Greeter().greet());
    } finally {
      Files.write(classFile.toPath(), original);
    }
  }

  static String weaverAgent() throws Exception {
    return "-javaagent:" + new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  @Test
  void aspectStillAppliesAfterReloadWeavingStateEvicted() throws Exception {
    List<String> lines = AgentRun.run(AspectJPluginTest.class, "-Drebel.log=true", AgentRun.agent(AspectJPlugin.class), weaverAgent());
    assertTrue(lines.contains("HELLO"), String.join("\n", lines));
    assertTrue(lines.contains("AspectJ: INFO Evict weaving state for " + Greeter.class.getName()), String.join("\n", lines));
    assertTrue(lines.contains("after reload HI"), String.join("\n", lines));
    assertFalse(String.join("\n", lines).contains("ERROR Processing"), String.join("\n", lines));
  }

  @Test
  void onlyWarnsWhenAspectJAgentCameFirst() throws Exception {
    List<String> lines = AgentRun.run(AspectJPluginTest.class, weaverAgent(), AgentRun.agent(AspectJPlugin.class));
    assertTrue(lines.contains("AspectJ: WARN !!! Move jrebel agent before AspectJ agent in jvm arguments."), String.join("\n", lines));
  }

  @Test
  void notLoadedWithoutAspectJ() {
    assertFalse(new AspectJPlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
