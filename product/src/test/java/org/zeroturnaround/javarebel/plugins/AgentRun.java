package org.zeroturnaround.javarebel.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.StringMemberValue;
import org.zeroturnaround.javarebel.ClassEventListener;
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

  /** In the app: touches a class file as if it had been compiled again; true once the agent reloaded the class by itself. */
  public static boolean reload(Class<?> klass) throws Exception {
    CountDownLatch reloaded = new CountDownLatch(1);
    ClassEventListener listener = new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> c) {
        if (c == klass) reloaded.countDown();
      }

      public int priority() {
        return PRIORITY_DEFAULT;
      }
    };
    ReloaderFactory.getInstance().addClassReloadListener(listener);
    File classFile = new File(klass.getResource(klass.getName().substring(klass.getName().lastIndexOf('.') + 1) + ".class").toURI());
    classFile.setLastModified(System.currentTimeMillis() + 2000);
    try {
      return reloaded.await(10, TimeUnit.SECONDS);
    } finally {
      ReloaderFactory.getInstance().removeClassReloadListener(listener);
    }
  }

  /** In the app: compiles a new JAX-RS resource, className at @Path(path) whose GET answers path, into the class dir (as the IDE would). */
  public static void addResource(File classes, String className, String path) throws Exception {
    CtClass resource = ClassPool.getDefault().makeClass(className);
    resource.getClassFile().setMajorVersion(ClassFile.JAVA_6); // Jersey 1's scanner reads no later class files
    resource.addMethod(CtMethod.make("public String get() { return \"" + path + "\"; }", resource));
    ConstPool constants = resource.getClassFile().getConstPool();
    Annotation annotation = new Annotation("javax.ws.rs.Path", constants);
    annotation.addMemberValue("value", new StringMemberValue(path, constants));
    AnnotationsAttribute attribute = new AnnotationsAttribute(constants, AnnotationsAttribute.visibleTag);
    attribute.addAnnotation(annotation);
    resource.getClassFile().addAttribute(attribute);
    attribute = new AnnotationsAttribute(constants, AnnotationsAttribute.visibleTag);
    attribute.addAnnotation(new Annotation("javax.ws.rs.GET", constants));
    resource.getDeclaredMethod("get").getMethodInfo().addAttribute(attribute);
    resource.writeFile(classes.getPath());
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
