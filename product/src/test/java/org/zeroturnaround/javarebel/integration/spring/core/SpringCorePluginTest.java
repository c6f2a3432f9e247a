package org.zeroturnaround.javarebel.integration.spring.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.IntegerMemberValue;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.plugins.AgentRun;

class SpringCorePluginTest {

  @Order(1)
  public static class Service {
    public void serve(String name) {
    }
  }

  static final String CLASS_FILE = "SpringCorePluginTest$Service.class";

  /** Service's class file with another order, as if it had been edited and compiled. */
  static byte[] reordered(int order) throws Exception {
    CtClass ctClass;
    try (InputStream in = Service.class.getResourceAsStream(CLASS_FILE)) {
      ctClass = new ClassPool(true).makeClass(in);
    }
    AnnotationsAttribute attribute = (AnnotationsAttribute) ctClass.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
    Annotation annotation = attribute.getAnnotation(Order.class.getName());
    annotation.addMemberValue("value", new IntegerMemberValue(ctClass.getClassFile().getConstPool(), order));
    attribute.setAnnotation(annotation);
    return ctClass.toBytecode();
  }

  static boolean cached(Class<?> holder, Object instance, String field) throws Exception {
    Field f = holder.getDeclaredField(field);
    f.setAccessible(true);
    return ((Map<?, ?>) f.get(instance)).containsKey(Service.class);
  }

  public static void main(String[] args) throws Exception {
    ReflectionUtils.getUniqueDeclaredMethods(Service.class);
    LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
    discoverer.getParameterNames(Service.class.getMethod("serve", String.class));
    System.out.println(AnnotationUtils.findAnnotation(Service.class, Order.class).value() + " "
        + cached(ReflectionUtils.class, null, "declaredMethodsCache") + " " + cached(LocalVariableTableParameterNameDiscoverer.class, discoverer, "parameterNamesCache"));
    IntegrationFactory.getInstance().redefineReloadableClass(Service.class, reordered(2));
    System.out.println(AnnotationUtils.findAnnotation(Service.class, Order.class).value() + " "
        + cached(ReflectionUtils.class, null, "declaredMethodsCache") + " " + cached(LocalVariableTableParameterNameDiscoverer.class, discoverer, "parameterNamesCache"));

    // a deployed app whose rebel.xml maps a workspace dir holding a newer copy of Service and a class of its own
    String pkg = Service.class.getPackage().getName().replace('.', '/');
    File app = Files.createTempDirectory("app").toFile();
    File workspace = Files.createTempDirectory("workspace").toFile();
    byte[] bytes = Service.class.getResourceAsStream(CLASS_FILE).readAllBytes();
    new File(app, pkg).mkdirs();
    new File(workspace, pkg).mkdirs();
    Files.write(new File(app, pkg + "/" + CLASS_FILE).toPath(), bytes);
    Files.write(new File(workspace, pkg + "/" + CLASS_FILE).toPath(), bytes);
    Files.write(new File(workspace, pkg + "/New.class").toPath(), bytes);
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + workspace + "\"/></classpath></application>").getBytes());
    try (URLClassLoader cl = new URLClassLoader(new URL[] { app.toURI().toURL() }, null)) {
      for (Resource r : new PathMatchingResourcePatternResolver(cl).getResources("classpath*:" + pkg + "/*.class")) {
        System.out.println((r.getURI().toString().contains("workspace") ? "workspace " : "app ") + r.getFilename());
      }
    }
  }

  @Test
  void cachesClearedOnReloadAndRebelXmlDirsScanned() throws Exception {
    List<String> lines = AgentRun.run(SpringCorePluginTest.class, AgentRun.agent(SpringCorePlugin.class));
    assertEquals("1 true true", lines.get(1), String.join("\n", lines));
    assertEquals("2 false false", lines.get(2));
    assertEquals(List.of("workspace New.class", "workspace SpringCorePluginTest$Service.class"), lines.subList(3, lines.size()), String.join("\n", lines));
  }

  @Test
  void notLoadedWithoutSpring() {
    assertFalse(new SpringCorePlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
