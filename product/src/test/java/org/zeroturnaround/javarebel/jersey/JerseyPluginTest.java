package org.zeroturnaround.javarebel.jersey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.plugins.AgentRun;

import com.sun.jersey.spi.container.servlet.ServletContainer;

class JerseyPluginTest {

  static void touch(File file) throws Exception {
    file.setLastModified(System.currentTimeMillis() + 2000);
    Thread.sleep(400);
  }

  public static void main(String[] args) throws Exception {
    File webRoot = Files.createTempDirectory("web").toFile();
    File page = new File(webRoot, "index.html");
    Files.write(page.toPath(), "page".getBytes());
    AgentRun.addResource(webRoot, "added.Hello", "hello"); // the app's resource, in a scanned package
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    // the app's rebel.xml maps the dir that the reloader watches
    File app = Files.createTempDirectory("app").toFile();
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + webRoot + "\"/></classpath></application>").getBytes());
    context.setClassLoader(new URLClassLoader(new URL[] { app.toURI().toURL(), webRoot.toURI().toURL() }, JerseyPluginTest.class.getClassLoader()));
    ServletHolder holder = new ServletHolder(new ServletContainer());
    holder.setInitParameter("com.sun.jersey.config.property.packages", "added");
    holder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();
    try {
      URL hello = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/hello");
      System.out.println(new String(hello.openStream().readAllBytes()));
      touch(page);
      System.out.println("web file changed: " + new String(hello.openStream().readAllBytes()));
      touch(new File(webRoot, "added/Hello.class"));
      touch(page);
      System.out.println("resource class changed: " + new String(hello.openStream().readAllBytes()));
      AgentRun.addResource(webRoot, "added.Bye", "bye");
      touch(page);
      System.out.println("new resource: " + new String(new URL(hello, "bye").openStream().readAllBytes()));
    } finally {
      server.stop();
    }
  }

  @Test
  void reloadsWhenAResourceClassChangedOrWasAddedOnly() throws Exception {
    List<String> lines = AgentRun.run(JerseyPluginTest.class, "-Drebel.check_interval=100", AgentRun.agent(JerseyPlugin.class));
    assertEquals(List.of("hello", "web file changed: hello", "Jersey: Reloading Jersey configuration", "resource class changed: hello",
        "Jersey: Reloading Jersey configuration", "new resource: bye"),
        lines.stream().filter(l -> l.matches("hello|.*: (hello|bye)|Jersey: .*")).collect(Collectors.toList()), String.join("\n", lines));
  }

  @Test
  void notLoadedWithoutJersey() {
    assertFalse(new JerseyPlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
