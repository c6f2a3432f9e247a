package org.zeroturnaround.javarebel.jersey;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Jersey 1: a ServletContainer reloads its configuration (JerseyReloader) before a request when its resource classes
 * changed.
 */
public class JerseyPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.sun.jersey.spi.container.servlet.ServletContainer", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CBPs.process(cp, ctClass)
            .importPackage("com.sun.jersey.server.impl.application")
            .addField("private transient JerseyReloader jrReloader;")
            .addMethod("public void jrBeforeRequest() { if (jrReloader != null) jrReloader.beforeRequest(); }");
        ctClass.getDeclaredMethod("init", new CtClass[] { cp.get("com.sun.jersey.spi.container.servlet.WebConfig") })
            .insertAfter("jrReloader = new JerseyReloader(this, webComponent);");
        ctClass.getDeclaredMethod("service", cp.get(new String[] { "java.net.URI", "java.net.URI",
            "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" })).insertBefore("jrBeforeRequest();");
        ctClass.getDeclaredMethod("destroy").insertBefore("if (jrReloader != null) jrReloader.destroy();");
      }
    });
    integration.addIntegrationProcessor("com.sun.jersey.spi.container.servlet.WebComponent",
        CBPs.implement("com.sun.jersey.server.impl.application.JrWebComponent")
            .addMethod("public com.sun.jersey.spi.container.WebApplication getApplication() { return application; }"));
    integration.addIntegrationProcessor("com.sun.jersey.server.impl.application.WebApplicationImpl",
        CBPs.implement("com.sun.jersey.server.impl.application.JrWebApplication")
            .addMethod("public com.sun.jersey.api.core.ResourceConfig getResourceConfig() { return resourceConfig; }"));
    integration.addIntegrationProcessor("com.sun.jersey.server.impl.application.DeferredResourceConfig", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CBPs.process(cp, ctClass)
            .importPackage("org.zeroturnaround.javarebel.reloadinfo")
            .addInterface(JrDeferredResourceConfig.class)
            .insertAfterLeafCtors("ReloadedClassCollector.getReloadedClasses(this);")
            .addMethod("public boolean getAndResetDefaultClassesChanged() {"
                + "  return !java.util.Collections.disjoint(ReloadedClassCollector.getReloadedClasses(this).keySet(), defaultClasses);"
                + "}")
            .addMethod("public Class getAppClass() { return appClass; }")
            .addMethod("public java.util.Set getDefaultClasses() { return defaultClasses; }");
      }
    });
    integration.addIntegrationProcessor("com.sun.jersey.api.core.ScanningResourceConfig",
        CBPs.implement("org.zeroturnaround.jrebel.jersey.JrScanningResourceConfig")
            .addMethod("public Object getScanner() { return scanner; }"));
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.sun.jersey.spi.container.servlet.ServletContainer") != null;
  }

  public String getId() {
    return "jersey_plugin";
  }

  public String getName() {
    return "Jersey 1.x plugin";
  }

  public String getDescription() {
    return "Reloads the Jersey configuration when resource classes change.";
  }
}
