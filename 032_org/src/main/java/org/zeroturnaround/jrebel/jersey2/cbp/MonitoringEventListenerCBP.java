package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Monitoring statistics: a reloaded container tells its new application both RELOAD_FINISHED and
 * INITIALIZATION_FINISHED, and the listener would start a second statistics worker on the same queues; it keeps the
 * one it started.
 */
public class MonitoringEventListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("onEvent").insertBefore(
        "String type = $1.getType().name();"
        + "if (monitoringStatisticsProcessor != null"
        + "    && (type.equals(\"INITIALIZATION_FINISHED\") || type.equals(\"RELOAD_FINISHED\"))) {"
        + "  return;"
        + "}");
  }
}
