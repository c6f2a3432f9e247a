package org.zeroturnaround.jrebel.jersey2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.StringMemberValue;
import org.zeroturnaround.javarebel.plugins.AgentRun;

class Jersey2PluginTest {

  @Path("hello")
  public static class Hello {
    @GET
    public String hello() {
      return "hello";
    }

    @Path("sub")
    public Class<Sub> sub() {
      return Sub.class;
    }
  }

  public static class Sub {
    @GET
    @Path("a")
    public String a() {
      return "sub";
    }
  }

  public static class App extends ResourceConfig {
    public App() {
      register(Hello.class);
      packages("added");
    }

    @PreDestroy
    public void stopped() {
      System.out.println("app destroyed");
    }
  }

  static String get(int port, String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
    return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes()) : "" + c.getResponseCode();
  }

  /** The app's class file in the rebel.xml dir. */
  static File classFile(File classes, Class<?> klass) {
    File file = new File(classes, klass.getName().replace('.', '/') + ".class");
    file.getParentFile().mkdirs();
    return file;
  }

  /** Compiles the class with the @Path (of its method named, else its own) into the rebel.xml dir (as the IDE would); the agent reloads it by itself. */
  static void reloadAt(Class<?> klass, String method, String path, File classes) throws Exception {
    CtClass ct = ClassPool.getDefault().get(klass.getName());
    AnnotationsAttribute attribute = (AnnotationsAttribute) (method == null ? ct.getClassFile().getAttribute(AnnotationsAttribute.visibleTag)
        : ct.getDeclaredMethod(method).getMethodInfo().getAttribute(AnnotationsAttribute.visibleTag));
    Annotation annotation = attribute.getAnnotation(Path.class.getName());
    annotation.addMemberValue("value", new StringMemberValue(path, ct.getClassFile().getConstPool()));
    attribute.addAnnotation(annotation); // in place of the old one
    byte[] bytes = ct.toBytecode();
    ct.detach();
    Files.write(classFile(classes, klass).toPath(), bytes);
    Thread.sleep(400);
  }

  public static void main(String[] args) throws Exception {
    // the app's rebel.xml maps the dir that the IDE compiles to
    File classes = Files.createTempDirectory("classes").toFile();
    File app = Files.createTempDirectory("app").toFile();
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + classes + "\"/></classpath></application>").getBytes());
    for (Class<?> klass : List.of(Jersey2PluginTest.class, Hello.class, Sub.class, App.class)) {
      Files.write(classFile(classes, klass).toPath(), klass.getResourceAsStream(klass.getName().substring(klass.getPackageName().length() + 1) + ".class").readAllBytes());
    }
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setClassLoader(new URLClassLoader(new URL[] { app.toURI().toURL(), classes.toURI().toURL() }, Jersey2PluginTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) { // the app's classes come from the rebel.xml dir, not the test's class path
          Class<?> klass = findLoadedClass(name);
          return klass != null ? klass : findResource(name.replace('.', '/') + ".class") != null ? findClass(name) : super.loadClass(name, resolve);
        }
      }

      public Enumeration<URL> getResources(String name) throws IOException {
        return name.equals("rebel.xml") ? findResources(name) : super.getResources(name); // not the other tests' rebel.xml
      }
    });
    ServletHolder holder = new ServletHolder(new ServletContainer());
    holder.setInitParameter("javax.ws.rs.Application", App.class.getName());
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();
    try {
      int port = connector.getLocalPort();
      System.out.println("hello: " + get(port, "hello") + ", hi: " + get(port, "hi") + ", sub: " + get(port, "hello/sub/a"));
      reloadAt(Hello.class, null, "hello", classes);
      System.out.println("no change: " + get(port, "hello"));
      reloadAt(Hello.class, null, "hi", classes);
      System.out.println("hello: " + get(port, "hello") + ", hi: " + get(port, "hi") + ", sub: " + get(port, "hi/sub/a"));
      reloadAt(Sub.class, "a", "b", classes);
      System.out.println("sub: " + get(port, "hi/sub/a") + ", " + get(port, "hi/sub/b"));
      AgentRun.addResource(classes, "added.Bye", "bye");
      Files.write(new File(classes, "added/Broken.class").toPath(), new byte[] { (byte) 0xCA, (byte) 0xFE }); // still being written
      Thread.sleep(400);
      System.out.println("bye: " + get(port, "bye"));
    } finally {
      server.stop();
    }
  }

  @Test
  void reloadsWhenAResourceChangedOrWasAddedOnly() throws Exception {
    // Jersey 2 runs on JAX-RS 2: the app's class path leaves out Jersey 1 and JAX-RS 1.1
    String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> !entry.matches(".*(jsr311-api|com.sun.jersey).*")).collect(Collectors.joining(File.pathSeparator));
    List<String> lines = AgentRun.run(classPath, Jersey2PluginTest.class, "-Drebel.check_interval=100", AgentRun.agent(Jersey2Plugin.class));
    assertEquals(List.of("hello: hello, hi: 404, sub: sub", "no change: hello", "Jersey2: Reloading Jersey 2 configuration", "hello: 404, hi: hello, sub: sub",
        "Jersey2: Reloading Jersey 2 configuration", "sub: 404, sub", "Jersey2: Reloading Jersey 2 configuration", "bye: bye", "app destroyed"),
        lines.stream().filter(l -> l.matches("(hello|no change|sub|bye): .*|Jersey2: .*|app destroyed")).collect(Collectors.toList()), String.join("\n", lines));
  }

  @Test
  void notLoadedWithoutResourceConfig() {
    assertFalse(new Jersey2Plugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
