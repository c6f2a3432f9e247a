package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The configuration that Jersey builds for an application class (web.xml's javax.ws.rs.Application): when it wraps a
 * ResourceConfig, rescans look into that one (from the start), and a rebuild reads its classes anew.
 */
public class ResourceConfigWrappingResourceConfigCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.glassfish.jersey.server");
    ctClass.addMethod(CtMethod.make("public java.util.Set rescan() {"
        + "  if (application instanceof ResourceConfig) {"
        + "    ((ResourceConfig) application).invalidateCache();" // its scanners start over
        + "    return ((JrResourceConfig) application).rescan();"
        + "  }"
        + "  return (java.util.Set) org.zeroturnaround.javarebel.integration.util.ReflectionUtil.invoke(this, \"scanClasses\");"
        + "}", ctClass));
    ctClass.getDeclaredMethod("_getClasses").insertBefore(
        "if (application instanceof ResourceConfig) {"
        + "  ((ResourceConfig) application).invalidateCache();"
        + "}");
  }
}
