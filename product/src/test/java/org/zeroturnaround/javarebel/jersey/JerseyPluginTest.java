package org.zeroturnaround.javarebel.jersey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.plugins.AgentRun;

import com.sun.jersey.spi.container.servlet.ServletContainer;

class JerseyPluginTest {

  @Path("hello")
  public static class Hello {
    @GET
    public String hello() {
      return "hello";
    }
  }

  public static class App extends Application {
    public Set<Class<?>> getClasses() {
      return Set.of(Hello.class);
    }
  }

  static void touch(File file) throws Exception {
    file.setLastModified(System.currentTimeMillis() + 2000);
    Thread.sleep(400);
  }

  public static void main(String[] args) throws Exception {
    File webRoot = Files.createTempDirectory("web").toFile();
    File page = new File(webRoot, "index.html");
    Files.write(page.toPath(), "page".getBytes());
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    // the app's rebel.xml maps the dir that the reloader watches
    File app = Files.createTempDirectory("app").toFile();
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + webRoot + "\"/></classpath></application>").getBytes());
    context.setClassLoader(new URLClassLoader(new URL[] { app.toURI().toURL() }, JerseyPluginTest.class.getClassLoader()));
    ServletHolder holder = new ServletHolder(new ServletContainer());
    holder.setInitParameter("javax.ws.rs.Application", App.class.getName());
    holder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();
    try {
      URL hello = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/hello");
      System.out.println(new String(hello.openStream().readAllBytes()));
      touch(page);
      System.out.println("web file changed: " + new String(hello.openStream().readAllBytes()));
      touch(new File(Hello.class.getResource("JerseyPluginTest$Hello.class").toURI()));
      touch(page);
      System.out.println("resource class changed: " + new String(hello.openStream().readAllBytes()));
    } finally {
      server.stop();
    }
  }

  @Test
  void reloadsWhenAResourceClassChangedOnly() throws Exception {
    List<String> lines = AgentRun.run(JerseyPluginTest.class, "-Drebel.check_interval=100", AgentRun.agent(JerseyPlugin.class));
    assertEquals(List.of("hello", "web file changed: hello", "Jersey: Reloading Jersey configuration", "resource class changed: hello"),
        lines.stream().filter(l -> l.matches("hello|.*: hello|Jersey: .*")).collect(Collectors.toList()), String.join("\n", lines));
  }

  @Test
  void notLoadedWithoutJersey() {
    assertFalse(new JerseyPlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
