package org.zeroturnaround.jrebel.core.jersey2;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The core module's part of Jersey 2 reloading: the containers become {@code JrContainer}s that check for changes
 * before each request.
 */
public class Jersey2Initializer {

  public static void registerCoreModuleCBPs() {
    IntegrationFactory.getInstance().addIntegrationProcessor(Jersey2Initializer.class.getClassLoader(),
        "org.glassfish.jersey.servlet.ServletContainer", new ServletContainerCBP());
  }

  /**
   * Servlet (and filter) container: requests pass service(URI, URI, HttpServletRequest, HttpServletResponse); a reload
   * builds the application anew from the original configuration, so that the reloader keeps following it.
   */
  static class ServletContainerCBP extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.glassfish.jersey.server");
      cp.importPackage("org.glassfish.hk2.api");
      ctClass.addInterface(cp.get("org.glassfish.jersey.server.JrContainer"));
      ctClass.addField(CtField.make("private transient Jersey2Reloader jrReloader;", ctClass));
      ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {"
          + "  return getServletContext().getRealPath(path);"
          + "}", ctClass));
      ctClass.addMethod(CtMethod.make("private ServiceLocator jrServiceLocator() {"
          + "  return (ServiceLocator) getApplicationHandler().getInjectionManager().getInstance(ServiceLocator.class);"
          + "}", ctClass));
      ctClass.addMethod(CtMethod.make("public void jrReload() {"
          + "  java.util.List listeners = Jersey2Util.onContainerReloading(jrServiceLocator());"
          + "  reload((ResourceConfig) getConfiguration().getApplication());"
          + "  Jersey2Util.onContainerReloaded(listeners, jrServiceLocator());"
          + "}", ctClass));
      ctClass.addMethod(CtMethod.make("private synchronized void jrBeforeRequest() {"
          + "  if (jrReloader == null) {"
          + "    jrReloader = Jersey2Reloader.createReloader(this);"
          + "  }"
          + "  jrReloader.beforeRequest();"
          + "}", ctClass));
      ctClass.getDeclaredMethod("service", new CtClass[] { cp.get("java.net.URI"), cp.get("java.net.URI"),
          cp.get("javax.servlet.http.HttpServletRequest"), cp.get("javax.servlet.http.HttpServletResponse") })
          .insertBefore("jrBeforeRequest();");
    }
  }
}
