package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.compiler.JspUtil;
import org.apache.tomcat.Jar;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.zeroturnaround.javarebel.plugins.AgentRun;

import com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspJavaFileObjectResolver;
import com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet;

class LiferayJasperPluginTest {

  /** A workspace dir with a JSP and a tag file, mapped by the rebel.xml in {@code archive}. */
  static File mapped(File archive, String file) throws Exception {
    File dir = Files.createTempDirectory("rebel").toFile();
    new File(dir, file).getParentFile().mkdirs();
    Files.write(new File(dir, file).toPath(), "from workspace".getBytes());
    archive.mkdirs();
    Files.write(new File(archive, "rebel.xml").toPath(),
        ("<application><classpath><dir name=\"" + dir + "\"/></classpath></application>").getBytes());
    return dir;
  }

  public static void main(String[] args) throws Exception {
    File bundleDir = Files.createTempDirectory("bundle").toFile();
    mapped(bundleDir, "view.jsp");
    final URL rebelXml = new File(bundleDir, "rebel.xml").toURI().toURL();
    Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (p, m, a) ->
        m.getName().equals("getResources") ? Collections.enumeration(Collections.singleton(rebelXml)) : new URL("http://bundle/" + a[0]));
    JspServlet servlet = new JspServlet(bundle);
    System.out.println(servlet.new ServletContextWrapper().getResource("/view.jsp").getProtocol());
    System.out.println(servlet.new ServletContextWrapper().getResource("/other.jsp"));
    System.out.println(new JspServlet.JspServletContextInvocationHandler(bundle)._getResource("/view.jsp").getProtocol());
    System.out.println(new JspJavaFileObjectResolver().getJavaFileObject(rebelXml));

    File taglib = Files.createTempDirectory("taglib").toFile();
    mapped(taglib, "META-INF/tags/hello.tag");
    Jar jar = (Jar) Proxy.newProxyInstance(Jar.class.getClassLoader(), new Class<?>[] { Jar.class }, (p, m, a) -> taglib.toURI().toURL());
    ServletContext sc = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
        (p, m, a) -> m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null);
    try (InputStream in = JspUtil.getInputStream("/META-INF/tags/hello.tag", jar, new JspCompilationContext("/x.jsp", null, sc, null, null))) {
      System.out.println(new String(in.readAllBytes()));
    }
  }

  @Test
  void jspResourcesAndTagFilesComeFromRebelXmlDirs() throws Exception {
    List<String> lines = AgentRun.run(LiferayJasperPluginTest.class, AgentRun.agent(LiferayJasperPlugin.class));
    assertEquals(List.of("file", "http://bundle//other.jsp", "file", "bundle entry", "from workspace"), lines.subList(1, lines.size()));
  }

  @Test
  void notLoadedWithoutLiferay() {
    assertFalse(new LiferayJasperPlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
