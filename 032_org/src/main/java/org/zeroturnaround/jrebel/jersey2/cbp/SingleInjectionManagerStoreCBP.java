package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Jersey CDI keeps one InjectionManager per application and refuses another: while the container is reloaded
 * (Jersey2Reloader), the new application's manager takes the old one's place.
 */
public class SingleInjectionManagerStoreCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("registerInjectionManager").insertBefore(
        "if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {"
        + "  injectionManager = $1;"
        + "  return;"
        + "}");
  }
}
